package elvora.com.cracknel.custom.other;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import elvora.com.cracknel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest implements ImagePicker.PickerListener {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final ImagePicker picker = ImagePicker.getInstance();
    private final List<Object> reported = new ArrayList<>();

    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Gallery: asks for the permission, then opens; a pick is copied to a new file. */
    @Test
    public void galleryPickCopied() throws Exception {
        picker.openGallery(activity);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity).getNextStartedActivityForResult(); // the permission dialog
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        picker.openGallery(activity);
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());

        Path picked = Files.write(Files.createTempFile("picked", ".png"), new byte[]{1, 2, 3});
        picker.handleActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked.toFile())), this);
        picker.handleActivityResult(started.requestCode, Activity.RESULT_CANCELED, null, this);
        assertArrayEquals(Files.readAllBytes(picked), Files.readAllBytes(((File) reported.get(1)).toPath()));
        assertEquals(List.of(ImagePicker.Source.GALLERY, reported.get(1), "cancel GALLERY"), reported);
    }

    /** Camera: denial and no camera app toast; else it captures into a FileProvider file. */
    @Test
    public void cameraCapture() throws Exception {
        picker.onRequestPermissionsResult(new Fragment(), ImagePicker.REQUEST_ID_MULTIPLE_PERMISSIONS_CAMERA,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_camera_permission), ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        picker.openCamera(activity);
        assertEquals(activity.getString(R.string.no_enough_space), ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "cam", "cam.Capture"));
        picker.openCamera(activity);
        var started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("app.lustify.FileProvider", output.getAuthority());
        picker.handleActivityResult(started.requestCode, Activity.RESULT_OK, null, this);
        assertEquals(List.of(ImagePicker.Source.CAMERA, reported.get(1)), reported);
        assertEquals(output.getLastPathSegment(), ((File) reported.get(1)).getName());
    }

    public void onPicked(File file, ImagePicker.Source source) {
        reported.add(source);
        reported.add(file);
    }

    public void onCancel(ImagePicker.Source source) {
        reported.add("cancel " + source);
    }

    public void onError() {
    }
}
