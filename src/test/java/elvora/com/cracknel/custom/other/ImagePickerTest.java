/*
 * Drives ImagePicker through a hosting fragment in a Robolectric activity. Permission results are
 * fed to the picker by hand, and started activities are read from the activity's shadow. Results
 * are delivered with receiveResult, which reaches the fragment's onActivityResult and from there
 * the picker. The fragment logs every callback in order, and each test checks that sequence.
 */
package elvora.com.cracknel.custom.other;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import elvora.com.cracknel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {
    /** A screen as the README shows it: it opens the picker and hands the results back to it. */
    public static class PickerFragment extends Fragment implements ImagePicker.PickerListener {
        /**
         * Callback log: a pick adds the source and then the file, a cancel adds "cancel " plus the
         * source, and an error adds "error".
         */
        private final List<Object> reported = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            ImagePicker.getInstance().handleActivityResult(requestCode, resultCode, data, this);
        }

        public void onPicked(File file, ImagePicker.Source source) {
            reported.add(source);
            reported.add(file);
        }

        public void onCancel(ImagePicker.Source source) {
            reported.add("cancel " + source);
        }

        public void onError() {
            reported.add("error");
        }
    }

    /**
     * JUnit creates a new test instance for each test, so each test gets its own activity and
     * fragment, while the picker is a shared singleton.
     */
    private final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
    private final PickerFragment fragment = new PickerFragment();
    private final ImagePicker picker = ImagePicker.getInstance();

    {
        // Storage is marked as mounted because picked copies are expected in the external pictures
        // directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commitNow attaches the fragment at once, so a test can hand it to the picker on its
        // first line.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "picker").commitNow();
    }

    /** Gallery: asks for the permission, a denial toasts, a grant opens it; a pick is copied to a new file. */
    @Test
    public void galleryPickCopied() throws Exception {
        String[] permission = {Manifest.permission.READ_MEDIA_IMAGES};
        picker.openGallery(fragment);
        assertArrayEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Takes the entry started by the permission request off the queue, so the next read
        // returns the gallery intent.
        shadowOf(activity).getNextStartedActivityForResult(); // the permission dialog
        picker.onRequestPermissionsResult(fragment, ImagePicker.REQUEST_ID_MULTIPLE_PERMISSIONS_GALLERY,
                permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.no_gallery_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The grant is recorded for the application as well as in the result array passed next.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        picker.onRequestPermissionsResult(fragment, ImagePicker.REQUEST_ID_MULTIPLE_PERMISSIONS_GALLERY,
                permission, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Path picked = Files.write(Files.createTempFile("picked", ".png"), new byte[]{1, 2, 3});
        // Delivers the pick as a file URI; the picker copies its bytes into a new file and reports
        // GALLERY and then the copy.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked.toFile())));
        picker.openGallery(fragment);
        // Delivers a result against the same gallery intent with RESULT_CANCELED and no data,
        // which is reported as "cancel GALLERY".
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_CANCELED, null);

        // Index 1 holds the copy because index 0 holds the source.
        File copy = (File) fragment.reported.get(1);
        assertArrayEquals(Files.readAllBytes(picked), Files.readAllBytes(copy.toPath()));
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), copy.getParentFile());
        assertEquals(List.of(ImagePicker.Source.GALLERY, copy, "cancel GALLERY"), fragment.reported);
    }

    /** Below Android 13 the gallery needs the storage permission instead. */
    @Test
    public void galleryBelowAndroid13() {
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is API 32, below Android 13. The real value is restored in finally so that later
        // tests run at the actual level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            // The permission is already granted, so openGallery starts the picker without
            // requesting anything first.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            picker.openGallery(fragment);
            assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Camera: no camera app toasts; else it captures into a file of the app's FileProvider. */
    @Test
    public void cameraCapture() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        picker.openCamera(fragment);
        // No activity resolves ACTION_IMAGE_CAPTURE yet, and the picker reports this with the
        // no_enough_space toast.
        assertEquals(activity.getString(R.string.no_enough_space), ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "cam", "cam.Capture"));
        picker.openCamera(fragment);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI's authority must resolve to a provider implemented by FileProvider.
        assertEquals(FileProvider.class.getName(),
                activity.getPackageManager().resolveContentProvider(output.getAuthority(), 0).name);
        // RESULT_OK with null data: the image is expected at EXTRA_OUTPUT, so the picker reports
        // CAMERA and the file without reading any data.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(List.of(ImagePicker.Source.CAMERA, fragment.reported.get(1)), fragment.reported);
        // The reported file has the same name as the last segment of the URI handed to the camera.
        assertEquals(output.getLastPathSegment(), ((File) fragment.reported.get(1)).getName());
    }
}
