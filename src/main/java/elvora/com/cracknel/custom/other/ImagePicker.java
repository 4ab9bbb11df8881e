/*
 * Wraps camera capture and gallery picking into one process-wide singleton that turns activity
 * results into image files handed to a PickerListener. A caller first calls openCamera or
 * openGallery, which may stop to request runtime permissions; onRequestPermissionsResult retries
 * the open once permission is granted. The result must then be routed into handleActivityResult.
 * The imageFile field carries the camera target file from createCameraIntent across to
 * handleActivityResult, so both calls must reach the same instance.
 */
package elvora.com.cracknel.custom.other;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.R;

import com.facebook.FacebookSdk;
import com.google.android.gms.common.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImagePicker {
    public static final int CAMERA_REQUEST_CODE = 7777;
    public static final int GALLERY_REQUEST_CODE = 7778;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS_CAMERA = 100;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS_GALLERY = 101;

    private static final String TAG = "ImagePicker";
    /**
     * Created lazily and without synchronization, bound to the application object so no Activity
     * is kept alive between calls.
     */
    private static ImagePicker instance;
    private Application application = null;
    /**
     * Shared between the camera launch and the result handling: for the camera it is the file the
     * capture app writes into, and for the gallery it is replaced by a fresh copy of the picked
     * image.
     */
    private File imageFile;

    public static ImagePicker getInstance() {
        if (instance == null) {
            instance = new ImagePicker(MyApplication.getInstance());
        }
        return instance;
    }

    public enum Source {
        GALLERY, CAMERA
    }

    public interface PickerListener {
        void onPicked(File fileImage, Source source);

        void onCancel(Source source);

        void onError();
    }

    private ImagePicker(Application application) {
        this.application = application;
    }

    /**
     * Results with other request codes are ignored, and a null listener skips all handling,
     * including the gallery copy. Any result code other than OK or CANCELED is reported through
     * onError.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, PickerListener listener) {
        if (listener == null) {
            return;
        }

        if (requestCode == CAMERA_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The file itself holds no data yet when it is created; the camera app fills
                    // it through the EXTRA_OUTPUT URI set in createCameraIntent.
                    listener.onPicked(imageFile, Source.CAMERA);
                    break;
                case Activity.RESULT_CANCELED:
                    listener.onCancel(Source.CAMERA);
                    break;
                default:
                    listener.onError();
                    break;
            }
        }

        if (requestCode == GALLERY_REQUEST_CODE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // The picked content URI is copied into an app-owned file so the listener
                    // always receives a File. A null data intent, a missing stream, or a null file
                    // when storage is unmounted all throw here and end in onError rather than
                    // crashing.
                    try {
                        Uri uri = data.getData();
                        InputStream inputStream = application.getContentResolver().openInputStream(uri);
                        imageFile = getPhotoFile(generateUniqueImageName());
                        // Both streams are closed when the copy finishes or fails, before the
                        // listener is told.
                        try (inputStream; FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                            IOUtils.copyStream(inputStream, outputStream);
                        }
                        listener.onPicked(imageFile, Source.GALLERY);
                    } catch (Exception e) {
                        listener.onError();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    listener.onCancel(Source.GALLERY);
                    break;
                default:
                    listener.onError();
                    break;
            }
        }
    }

    public void openCamera(Fragment fragment) {
        if (checkAndRequestCameraPermissions(fragment.getActivity())) {
            final Intent intent = createCameraIntent();
            // A null intent means getPhotoFile gave no target file, and no resolving activity
            // means no camera app is installed; both cases show the same toast.
            if (intent != null && intent.resolveActivity(application.getPackageManager()) != null) {
                fragment.startActivityForResult(intent, CAMERA_REQUEST_CODE);
            } else {
                Toast.makeText(MyApplication.getInstance(), R.string.no_enough_space, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void openCamera(Activity activity) {
        if (checkAndRequestCameraPermissions(activity)) {
            final Intent intent = createCameraIntent();
            if (intent != null && intent.resolveActivity(application.getPackageManager()) != null) {
                activity.startActivityForResult(intent, CAMERA_REQUEST_CODE);
            } else {
                Toast.makeText(MyApplication.getInstance(), R.string.no_enough_space, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only the first grant result is checked, which is enough because each request asks for a
     * single permission. A grant re-enters openFragment-based opening, which checks permissions
     * again and then launches the intent.
     */
    public void onRequestPermissionsResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS_CAMERA:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera(fragment);
                } else {
                    Toast.makeText(FacebookSdk.getApplicationContext(), R.string.no_camera_permission, Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_ID_MULTIPLE_PERMISSIONS_GALLERY:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery(fragment);
                } else {
                    Toast.makeText(FacebookSdk.getApplicationContext(), R.string.no_gallery_permission, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    public boolean checkAndRequestGalleryPermissions(Activity activity) {
        // From Android 13 (TIRAMISU) the media-specific image permission replaces the broad
        // external storage read permission.
        String[] permissions = {Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE};
        return checkAndRequestPermissions(activity, permissions, REQUEST_ID_MULTIPLE_PERMISSIONS_GALLERY);
    }

    public boolean checkAndRequestCameraPermissions(Activity activity) {
        String[] permissions = {Manifest.permission.CAMERA};
        return checkAndRequestPermissions(activity, permissions, REQUEST_ID_MULTIPLE_PERMISSIONS_CAMERA);
    }

    /**
     * Returns true only when every listed permission is already granted. Otherwise it asks only
     * for the missing ones and returns false, and the flow continues asynchronously in
     * onRequestPermissionsResult under requestIdPermissions.
     */
    private boolean checkAndRequestPermissions(Activity activity, String[] permissions, int requestIdPermissions) {
        List<String> listPermissionsNeeded = new ArrayList<>();
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(FacebookSdk.getApplicationContext(), permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), requestIdPermissions);
            return false;
        }
        return true;
    }

    private Intent createCameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Assigns the shared field even when it becomes null, so a later camera result reports
        // whatever file this launch created.
        imageFile = getPhotoFile(generateUniqueImageName());

        if (imageFile != null) {
            // The camera app cannot write to a raw file path, so the file is shared through a
            // FileProvider content URI whose authority is built as "<prefix>.FileProvider".
            Uri photoUri = FileProvider.getUriForFile(application, String.format("%s.%s", "app.lustify", "FileProvider"), imageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            return intent;
        }
        return null;
    }

    public void openGallery(Fragment fragment) {
        if (checkAndRequestGalleryPermissions(fragment.getActivity())) {
            fragment.startActivityForResult(createGalleryIntent(), GALLERY_REQUEST_CODE);
        }
    }

    public void openGallery(Activity activity) {
        if (checkAndRequestGalleryPermissions(activity)) {
            activity.startActivityForResult(createGalleryIntent(), GALLERY_REQUEST_CODE);
        }
    }

    private Intent createGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        return intent;
    }

    /**
     * The timestamp has second resolution, giving names shaped like JPEG_yyyyMMdd_HHmmss_.jpg, so
     * two calls within the same second produce the same name.
     */
    private String generateUniqueImageName() {
        return "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_.jpg";
    }

    private String generateUniqueName() {
        return String.format("JPEG_%s_", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
    }

    /**
     * Returns null when external storage is not mounted. The normal path lets createTempFile add a
     * random number to the timestamp prefix in the app's pictures directory, so fileName is used
     * only by the fallback.
     */
    public File getPhotoFile(String fileName) {
        if (isExternalStorageAvailable()) {
            File mediaStorageDir = application.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            File appTagDir = new File(application.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "APP_TAG");
            // Create the storage directory if it does not exist
            if (!appTagDir.exists() && !appTagDir.mkdirs()) {
                Log.d(TAG, "failed to create directory");
            }

            File mediaFile;
            try {
                mediaFile = File.createTempFile(generateUniqueName(), ".jpg", mediaStorageDir);
            } catch (IOException e) {
                // When temp-file creation fails, the file goes into the APP_TAG subdirectory under
                // the caller's name, which may already exist and would then be overwritten by the
                // next write.
                mediaFile = new File(String.format("%s%s%s", appTagDir.getPath(), File.separator, fileName));
            }

            return mediaFile;
        }

        return null;
    }

    private boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        return state.equals(Environment.MEDIA_MOUNTED);
    }
}
