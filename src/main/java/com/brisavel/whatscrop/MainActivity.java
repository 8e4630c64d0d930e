/*
 * Builds a profile picture from a photo, a shape mask, a frame, a background colour or image, and
 * stickers, saving each change through the StickerView's ImageData so setUpEditor can rebuild the
 * same composition on the next start. Photos come from the document picker or the camera and pass
 * through loadNewPhoto, which also drops the old photo's remove-background mask. Filters and
 * background removal run as dialog fragments whose results come back through loadPhoto and
 * cutBackground. The options menu drives most actions and hands frames, shapes and backgrounds to
 * openGallery. No view is touched before onInitSuccessful, which builds the editor and the drawer.
 */
package com.brisavel.whatscrop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.brisavel.frameworkapps.AppRate;
import com.brisavel.frameworkapps.OnInitListener;
import com.brisavel.frameworkapps.OnPurchaseListener;
import com.brisavel.frameworkappsads.FrameworkAppCompatDialogFragment;
import com.brisavel.frameworkappsads.FrameworkAppsActivityAds;
import com.brisavel.frameworkappsutils.AlbumUtils;
import com.brisavel.frameworkappsutils.BitmapUtils;
import com.brisavel.frameworkappsutils.ConfigurationManager;
import com.brisavel.frameworkappsutils.ExifUtils;
import com.brisavel.frameworkappsutils.FileUtils;
import com.brisavel.frameworkappsutils.SocialUtils;
import com.brisavel.frameworkappsutils.Storage;
import com.brisavel.imageviewmask.ImageViewMask;
import com.brisavel.instafilters.MainListDialogFragment;
import com.brisavel.removebackground.RemoveBackgroundDialogFragment;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.samples.gallery.ImagePickerDialogFragment;
import com.bumptech.glide.samples.gallery.MediaStoreData;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.evlalor.ImageData;
import com.evlalor.Sticker;
import com.evlalor.StickerView;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * The main screen: composes the profile picture. Its layout is shown once the framework's
 * start-up (purchases, remote config, consent, ads) has finished.
 */
public class MainActivity extends FrameworkAppsActivityAds implements OnInitListener,
        ProcessImageTask.OnFinalizedProcessImageListener,
        StickerView.OnSaveImageMatrixListener,
        StickerView.OnSaveStickersListener {

    /**
     * onActivityResult uses these request codes to tell the document picker's result from the
     * camera's.
     */
    private static final int REQUEST_SELECT_PHOTO = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;
    /** The remove-background mask of the canvas's photo is saved under this id, which the gallery pickers read. */
    private static final int REMOVE_BACKGROUND_ID = 1;

    /**
     * These are bound in setUpEditor, which runs from onInitSuccessful, so they are null before
     * that.
     */
    private Toolbar toolbar;
    private StickerView stickerView;
    private ImageView backgroundImageView;
    private ImageView frameImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before init so that init can report its completion to onInitSuccessful.
        setInitListener(this);
        init(null, false, savedInstanceState, R.layout.activity_main, R.id.adView,
                null, null, getString(R.string.app_name_prefs), getString(R.string.app_name),
                0, 1, false, -1, null, true);
    }

    @Override
    public void onInitSuccessful() {
        // The banner's visibility is decided once here. After a purchase, recreate() runs this
        // again so the banner disappears.
        findViewById(R.id.adView).setVisibility(frameworkAppsPurchase.isPremium() ? View.GONE : View.VISIBLE);
        setUpEditor();
        setUpDrawer();
        // Each successful start counts towards the rating prompt, the same counter addShareCount
        // feeds.
        AppRate.addCount(this);
    }

    /**
     * The toolbar's button opens the drawer. Consent is asked only of users who see ads (the
     * consent information exists only once ads were set up).
     */
    private void setUpDrawer() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, findViewById(R.id.toolbar), R.string.settings, R.string.close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.navigation_view);
        // The check mark comes from the stored preference; onNavigationItemSelected keeps it in
        // step when the item is toggled.
        navigationView.getMenu().findItem(R.id.nav_settings_mute_app).setChecked(getMuteAdsPreference());
        navigationView.getMenu().findItem(R.id.nav_consent).setVisible(!frameworkAppsPurchase.isPremium());
        navigationView.setNavigationItemSelectedListener(this::onNavigationItemSelected);
    }

    private boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_vip:
                // A purchase restarts the screen, which then shows no ads.
                showSubscriptionDialog(new OnPurchaseListener() {
                    @Override
                    public void onPurchaseSuccess(String productId) {
                        recreate();
                    }

                    @Override
                    public void onPurchaseFailure(String productId, int response) {
                    }

                    @Override
                    public void onPurchaseCancel(String productId) {
                    }
                });
                break;
            case R.id.nav_settings_mute_app:
                // The preference is read back rather than the check mark flipped, so the mark
                // always shows what was stored.
                setMuteAdsPreference(!getMuteAdsPreference());
                item.setChecked(getMuteAdsPreference());
                break;
            case R.id.nav_review:
                AppRate.rate(this);
                break;
            case R.id.nav_instagram:
                // The Instagram page name is the app's preference name with ".app" appended.
                startActivity(SocialUtils.newInstagramIntent(getPackageManager(), getAppNamePrefs() + ".app"));
                break;
            case R.id.nav_contact_error:
                AppRate.showEmailDialog(this);
                break;
            case R.id.nav_consent:
                getConsent(true);
                break;
            case R.id.nav_privacy_policy:
                showPrivacyDialog();
                break;
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // Returning false leaves no item shown as selected, while the drawer is closed for every
        // item alike.
        return false;
    }

    /**
     * Sets the canvas up in the order StickerView needs and restores the saved composition. The
     * photo is shown before the matrix listener is set: its fit, made before layout at size 0, is
     * not saved, and the first size change puts the restored matrix back.
     */
    private void setUpEditor() {
        toolbar = findViewById(R.id.toolbar);
        backgroundImageView = findViewById(R.id.image_background);
        frameImageView = findViewById(R.id.image_frame);
        stickerView = findViewById(R.id.image);
        stickerView.setFrameworkAppsActivityAds(this);
        stickerView.setFrameBitmapDrawable(frameImageView);

        // These flags go into the view's public fields, which its drawing and onCreateOptionsMenu
        // read.
        ImageData imageData = stickerView.imageData.restoreImageData();
        stickerView.isBorder = imageData.restoreImageBorder();
        stickerView.isShadow = imageData.restoreImageShadow();
        stickerView.shape = imageData.restoreImageMask();
        if (imageData.getFrame() != null) {
            // Glide loads the frame asynchronously, and showFrame redraws the canvas when it
            // arrives.
            showFrame(imageData.getFrame());
        }
        if (imageData.getPath() != null) {
            stickerView.setImage(ImageSource.uri(imageData.getPath()));
            // This must follow setImage, because cutBackground works on the drawable that setImage
            // installs. With no saved mask the photo stays whole.
            cutBackground();
        }
        // The background is shown after the photo so that a blurred background can shrink the
        // photo's bitmap. Shown earlier, it would find no drawable and fall back to the plain
        // colour.
        showBackground(imageData.getBackground());

        stickerView.setOnSaveImageMatrixListener(this);
        stickerView.setOnSaveStickersListener(this);
        stickerView.loadStickers();
        // Its menu reads the restored state.
        setSupportActionBar(toolbar);
    }

    /**
     * The colour, with the photo shrunk to a few pixels over it when the background is blurred:
     * stretched over the view, it shows as a blur of the photo.
     */
    private void showBackground(String color) {
        // A gallery image replaces both the colour and the blur.
        if (showBackgroundImage(color)) return;
        // Colours are stored as "#" strings, either #RRGGBB or the #AARRGGBB form written by the
        // colour picker.
        backgroundImageView.setBackgroundColor(Color.parseColor(color));
        if (stickerView.imageData.restoreBackgroundBlurred() && stickerView.getDrawable() instanceof BitmapDrawable) {
            // The image view scales the tiny bitmap up, and the scaling smooths it into a blur. It
            // reads the current drawable, so it follows the photo as cut.
            backgroundImageView.setImageBitmap(BitmapUtils.resizeBitmap(((BitmapDrawable) stickerView.getDrawable()).getBitmap(), 16, 16));
        } else {
            // This clears an earlier blur so that only the colour shows.
            backgroundImageView.setImageDrawable(null);
        }
    }

    /** Shows and saves the photo; false, with a message, if it cannot be read. */
    private boolean loadPhoto(String path) {
        stickerView.setImage(ImageSource.uri(path));
        // A null drawable after setImage is taken to mean the photo could not be read. In that
        // case nothing is saved, and the previous path and matrix stay stored.
        if (stickerView.getDrawable() == null) {
            Toast.makeText(this, R.string.failed_to_load_the_image, Toast.LENGTH_LONG).show();
            return false;
        }
        ImageData imageData = stickerView.imageData;
        // The new path is saved with the view's current matrix and the existing blur choice, so a
        // new photo keeps the chosen background style.
        imageData.saveImageData(path, stickerView.getImageMatrix(), imageData.restoreBackgroundBlurred(), null);
        // This runs again because a blurred background is built from the photo that was just
        // replaced.
        showBackground(imageData.restoreImageData().getBackground());
        return true;
    }

    /** A new photo: the remove-background mask belonged to the previous one. */
    private void loadNewPhoto(String path) {
        if (loadPhoto(path)) {
            // The mask is deleted only after a successful load, so a failed pick keeps the old
            // photo together with its cut.
            removeBackgroundMask().delete();
        }
    }

    /**
     * Opens the filter hub on a working copy of the photo. The hub rewrites IMAGE_PATH with each
     * filter and Restore copies ORIGINAL_PATH back, so both are copies and a cancelled session
     * leaves the photo as it was. The working copy alternates between two names, so it is never
     * the photo shown.
     */
    private void showFilters() {
        String path = stickerView.imageData.restoreImageData().getPath();
        // Both are needed: the path to copy from, and the drawable as proof that the photo could
        // be read.
        if (path == null || stickerView.getDrawable() == null) {
            Toast.makeText(this, R.string.noPhotoSelected, Toast.LENGTH_SHORT).show();
            return;
        }
        File folder = Storage.getStorage(this, "Filters");
        File original = new File(folder, "filters-original.jpg");
        // Example: if the current photo is …/filters-a.jpg from an earlier session, the copy goes
        // to filters-b.jpg, and the session after that goes back to filters-a.jpg.
        File work = new File(folder, path.endsWith("filters-a.jpg") ? "filters-b.jpg" : "filters-a.jpg");
        try {
            // ImageSource.uri turns a plain file path into a file Uri, so this one call reads both
            // picker content Uris and earlier working copies.
            FileUtils.copy(getContentResolver().openInputStream(ImageSource.uri(path).getUri()), original);
            // The working copy is made from the original copy rather than from the source again,
            // so both files start with identical bytes.
            FileUtils.copy(new FileInputStream(original), work);
        } catch (IOException e) {
            Toast.makeText(this, R.string.failed_to_load_the_image, Toast.LENGTH_LONG).show();
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putString("IMAGE_PATH", work.getPath());
        arguments.putString("ORIGINAL_PATH", original.getPath());
        arguments.putInt("ORIENTATION", ExifUtils.getExifOrientation(original.getPath()));
        arguments.putString("app_name_prefs", getAppNamePrefs());
        arguments.putString("app_name", getString(R.string.app_name));
        MainListDialogFragment filters = new MainListDialogFragment();
        filters.setArguments(arguments);
        filters.setOnResultListener(new FrameworkAppCompatDialogFragment.OnResultListener() {
            @Override
            public void onResult(ActivityResult result) {
                // A cancelled or failed session changes nothing on the canvas.
                if (result.getResultCode() == RESULT_OK) {
                    takeFilteredPhoto(result.getData());
                }
            }
        });
        filters.show(getSupportFragmentManager(), "filters");
    }

    /**
     * The filtered copy becomes the photo and keeps its place, mirrored where the filters flipped
     * it, so the same part shows in the frame. A photo that changed size (turned upright by its
     * EXIF tag) is fitted anew.
     */
    private void takeFilteredPhoto(Intent data) {
        // These are captured before loadPhoto replaces the drawable. The size check and the flip
        // pivots both need the old photo's size.
        Matrix matrix = new Matrix(stickerView.getImageMatrix());
        int width = stickerView.getDrawable().getIntrinsicWidth();
        int height = stickerView.getDrawable().getIntrinsicHeight();
        if (!loadPhoto(data.getStringExtra("IMAGE_PATH"))) {
            return;
        }
        // The same photo in other colours keeps its cut.
        cutBackground();
        Drawable photo = stickerView.getDrawable();
        if (photo.getIntrinsicWidth() != width || photo.getIntrinsicHeight() != height) {
            // Example: a 4000 x 3000 photo turned upright comes back as 3000 x 4000. The old
            // matrix would no longer fit it, so the placement setImage gave it is kept.
            return;
        }
        float sx = data.getBooleanExtra("FLIP_HORIZONTAL", false) ? -1 : 1;
        float sy = data.getBooleanExtra("FLIP_VERTICAL", false) ? -1 : 1;
        // preScale mirrors about the bitmap's centre, so a pixel the filter moved from x = 100 to
        // x = 900 in a 1000-wide photo maps back to 100, where the old matrix placed it.
        matrix.preScale(sx, sy, width / 2f, height / 2f);
        // postScale then mirrors the whole result about the view's centre, so the picture also
        // appears flipped on screen, in the same place within the frame.
        matrix.postScale(sx, sy, stickerView.getWidth() / 2f, stickerView.getHeight() / 2f);
        stickerView.reset(matrix);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_toolbar, menu);
        menu.findItem(R.id.menu_border).setChecked(stickerView.isBorder);
        menu.findItem(R.id.menu_shadow).setChecked(stickerView.isShadow);
        // This is re-read every time the menu is rebuilt, which invalidateOptionsMenu forces after
        // a colour or a gallery background turns the blur off.
        menu.findItem(R.id.menu_background_blurred).setChecked(stickerView.imageData.restoreBackgroundBlurred());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final ImageData imageData = stickerView.imageData;
        int id = item.getItemId();
        // Fitting, centring and saving read the photo.
        if (stickerView.getDrawable() == null && (id == R.id.menu_square_fit || id == R.id.menu_circle_fit
                || id == R.id.menu_frame_fit || id == R.id.menu_align_center || id == R.id.menu_save_profile)) {
            Toast.makeText(this, R.string.noPhotoSelected, Toast.LENGTH_SHORT).show();
            return true;
        }
        switch (id) {
            case R.id.menu_select_photo: {
                // ACTION_OPEN_DOCUMENT returns a Uri whose read permission can be persisted in
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_SELECT_PHOTO);
                return true;
            }
            case R.id.menu_take_photo: {
                try {
                    File file = AlbumUtils.createImageFile(this, getString(R.string.app_name), "take", AlbumUtils.JPEG_FILE_SUFFIX);
                    // The target path is stored before the camera starts, because this activity
                    // may be recreated while the camera runs, and onActivityResult reads the path
                    // back from storage.
                    imageData.saveImageTakePath(file.getAbsolutePath());
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
                    // The camera app writes into the file through the FileProvider Uri, which
                    // needs this write grant.
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                } catch (IOException e) {
                    Toast.makeText(this, R.string.failed_to_load_the_image, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.menu_square_fit:
                stickerView.reset(StickerView.TypeFit.SQUARE);
                return true;
            case R.id.menu_circle_fit:
                stickerView.reset(StickerView.TypeFit.CIRCLE);
                return true;
            case R.id.menu_frame_fit:
                stickerView.reset(StickerView.TypeFit.FRAME);
                return true;
            case R.id.menu_rotate_left:
                stickerView.rotate(-90);
                return true;
            case R.id.menu_rotate_right:
                stickerView.rotate(90);
                return true;
            case R.id.menu_restore_rotation:
                stickerView.alignRotation();
                return true;
            case R.id.menu_align_center:
                stickerView.center();
                return true;
            case R.id.menu_border:
                stickerView.isBorder = !stickerView.isBorder;
                imageData.saveImageBorder(stickerView.isBorder);
                item.setChecked(stickerView.isBorder);
                stickerView.invalidate();
                return true;
            case R.id.menu_shadow:
                stickerView.isShadow = !stickerView.isShadow;
                imageData.saveImageShadow(stickerView.isShadow);
                item.setChecked(stickerView.isShadow);
                stickerView.invalidate();
                return true;
            case R.id.menu_background_color: {
                String current = imageData.restoreImageData().getBackground();
                // A gallery background is not a colour, so the picker starts from white in that
                // case.
                int color = current.startsWith("#") ? Color.parseColor(current) : Color.WHITE;
                new AmbilWarnaDialog(this, color, false, new AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onCancel(AmbilWarnaDialog dialog) {}

                    @Override
                    public void onOk(AmbilWarnaDialog dialog, int color) {
                        // Example: opaque red, 0xffff0000, is saved as "#ffff0000". %08x keeps the
                        // alpha byte, which Color.parseColor reads back as #AARRGGBB.
                        String background = String.format("#%08x", color);
                        imageData.saveBackgroundImage(background);
                        // A chosen colour turns the blur off, and the menu is invalidated so its
                        // check mark follows.
                        imageData.saveBackgroundBlurred(false);
                        invalidateOptionsMenu();
                        showBackground(background);
                    }
                }).show();
                return true;
            }
            case R.id.menu_background_blurred:
                imageData.saveBackgroundBlurred(!imageData.restoreBackgroundBlurred());
                item.setChecked(imageData.restoreBackgroundBlurred());
                // The background is shown again so the blur appears or disappears at once.
                showBackground(imageData.restoreImageData().getBackground());
                return true;
            case R.id.menu_clear_all:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.clear_all_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stickers are removed only after the user confirms. The photo,
                                // frame and background stay.
                                stickerView.removeStickers();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
                return true;
            case R.id.menu_text:
                stickerView.showTextEditor(null, toolbar);
                return true;
            case R.id.menu_remove_background:
                removeBackground();
                return true;
            case R.id.menu_filters:
                showFilters();
                return true;
            case R.id.menu_save_profile: {
                // This renders the canvas, background and frame into a saved picture.
                // onFinalizedProcessImage then offers to share it.
                ProcessImageTask task = new ProcessImageTask(this, stickerView, backgroundImageView, frameImageView,
                        false, false, false, false, false);
                task.setOnFinalizedProcessImageListener(this);
                task.execute();
                return true;
            }
            default:
                // Gallery items are tried before the framework's own menu handling.
                return openGallery(id) || super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or shot leaves the current photo and its mask untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_SELECT_PHOTO && data != null && data.getData() != null) {
            // Kept readable after a restart, when the saved composition is shown again.
            getContentResolver().takePersistableUriPermission(data.getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            loadNewPhoto(data.getData().toString());
        } else if (requestCode == REQUEST_TAKE_PHOTO) {
            // The camera's result may carry no data when EXTRA_OUTPUT is set, so the path saved
            // before launch is used instead.
            loadNewPhoto(stickerView.imageData.restoreImageTakePath());
        }
    }

    private File removeBackgroundMask() {
        // This is one fixed file that this screen and the remove-background screen share through
        // REMOVE_BACKGROUND_ID.
        return new File(getExternalFilesDir(null), "remove-background-" + REMOVE_BACKGROUND_ID + ".webp");
    }

    /**
     * Opens the remove-background screen on the photo as it was picked. When it is done, the photo
     * is read again and cut by the mask the screen saved.
     */
    private void removeBackground() {
        // This is the photo as picked, not the cut bitmap on screen, so each removal starts from
        // the whole photo.
        final String path = stickerView.imageData.getPath();
        if (path == null) {
            Toast.makeText(this, R.string.noPhotoSelected, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle extras = new Bundle();
        extras.putParcelable(RemoveBackgroundDialogFragment.REMOVE_BACKGROUND_EXTRA_SOURCE, ImageSource.uri(path).getUri());
        extras.putInt(RemoveBackgroundDialogFragment.REMOVE_BACKGROUND_EXTRA_ID, REMOVE_BACKGROUND_ID);
        Bundle arguments = new Bundle();
        arguments.putBundle(RemoveBackgroundDialogFragment.REMOVE_BACKGROUND_EXTRA_BUNDLE, extras);
        RemoveBackgroundDialogFragment fragment = new RemoveBackgroundDialogFragment();
        fragment.setArguments(arguments);
        fragment.setOnResultListener(new RemoveBackgroundDialogFragment.OnResultListener() {
            @Override
            public void onResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    // The photo is reloaded from its path so the new mask cuts the whole photo,
                    // not one already cut by an earlier mask.
                    stickerView.setImage(ImageSource.uri(path));
                    cutBackground();
                }
            }
        });
        fragment.show(getSupportFragmentManager(), "removeBackground");
    }

    /**
     * Cuts the photo on the canvas where the saved mask is opaque (the background), the mask
     * stretched over the photo. Without a mask the photo stays whole.
     */
    private void cutBackground() {
        // The mask is decoded on every call. The result is null when no mask was saved or it was
        // deleted for a new photo.
        Bitmap mask = BitmapFactory.decodeFile(removeBackgroundMask().getPath());
        if (mask == null || !(stickerView.getDrawable() instanceof BitmapDrawable)) {
            return;
        }
        // The copy is mutable ARGB_8888, so the canvas can draw into it and the cut has an alpha
        // channel to clear.
        Bitmap photo = ((BitmapDrawable) stickerView.getDrawable()).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // DST_OUT multiplies each photo pixel by one minus the mask's alpha, so opaque mask pixels
        // erase the photo and transparent ones keep it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // A null source rectangle takes the whole mask and stretches it to the photo. For example,
        // a 512 x 512 mask over a 2048 x 1536 photo is scaled 4 x 3, and the filter flag smooths
        // the scaled edges.
        new Canvas(photo).drawBitmap(mask, null, new Rect(0, 0, photo.getWidth(), photo.getHeight()), paint);
        // The cut bitmap replaces the drawable. Since setUpEditor and takeFilteredPhoto call this
        // again, the cut is rebuilt from the mask each time the photo is reloaded.
        stickerView.setImageBitmap(photo);
    }

    @Override
    public void onFinalizedProcessImage(Uri uri) {
        // The share dialog gets the saved picture's Uri together with the rectangle ad.
        new ShareDialog(this, getRectangleAdView(), uri).show();
    }

    @Override
    public void onSaveImageMatrixListener(Matrix matrix) {
        // The StickerView reports every matrix change here, and setUpEditor reads it back on the
        // next start.
        stickerView.imageData.saveImageMatrix(matrix);
    }

    /**
     * Each sticker under its place in the list, which loadStickers reads back as its id.
     */
    @Override
    public void onSaveStickersListener(List<Sticker> stickers) {
        for (int i = 0; i < stickers.size(); i++) {
            stickers.get(i).save(this, getAppNamePrefs(), i);
        }
        // The count is written after the stickers themselves. Example: three stickers are saved
        // under 0, 1 and 2, followed by the count 3.
        new ConfigurationManager(this, getAppNamePrefs()).putInt(StickerView.STICKER_COUNT_KEY, stickers.size());
    }

    /**
     * menu_frame_image and menu_mask open the gallery's frames (menu_mask at its shapes folder),
     * menu_background_image its backgrounds, with the photo and its fit for the previews.
     */
    private boolean openGallery(int id) {
        // This returns false for every other id, so onOptionsItemSelected falls through to the
        // framework.
        if (id != R.id.menu_frame_image && id != R.id.menu_mask && id != R.id.menu_background_image) return false;
        Bundle arguments = new Bundle();
        arguments.putString("type", id == R.id.menu_background_image ? "backgrounds" : "frames");
        if (id == R.id.menu_mask) arguments.putString("folder", "shapes");
        String path = stickerView.imageData.getPath();
        // Photo preview arguments are added only when a photo is loaded; the picker gets the
        // remaining arguments either way.
        if (path != null && stickerView.getDrawable() != null) {
            arguments.putString("image", path);
            arguments.putInt("bitmapOriginalWidth", stickerView.getDrawable().getIntrinsicWidth());
            arguments.putInt("bitmapOriginalHeight", stickerView.getDrawable().getIntrinsicHeight());
        }
        arguments.putBoolean("isBorder", stickerView.isBorder);
        arguments.putBoolean("isShadow", stickerView.isShadow);
        RectF maskRect = stickerView.getMaskRect();
        arguments.putFloat("maskRectLeft", maskRect.left);
        arguments.putFloat("maskRectTop", maskRect.top);
        arguments.putFloat("maskRectRight", maskRect.right);
        arguments.putFloat("maskRectBottom", maskRect.bottom);
        arguments.putInt("adjustBorder", stickerView.getAdjustBorder());
        arguments.putInt("adjustShadow", stickerView.getAdjustShadow());
        arguments.putInt("width", stickerView.getWidth());
        ImagePickerDialogFragment picker = new ImagePickerDialogFragment();
        picker.setArguments(arguments);
        picker.setOnResultListener(result -> {
            if (result.getResultCode() == RESULT_OK) {
                // The picked item comes back parcelled under MediaStoreData's class name.
                applyGalleryItem(result.getData().getParcelableExtra(MediaStoreData.class.getName()));
            }
        });
        picker.show(getSupportFragmentManager(), "imagePicker");
        return true;
    }

    /**
     * The picked frame (with its window), shape or background, or a clear row, shown on the canvas
     * and saved. A custom background brings no image here.
     */
    private void applyGalleryItem(MediaStoreData item) {
        ImageData imageData = stickerView.imageData;
        if (item.type == MediaStoreData.Type.frames && "shapes".equals(item.folder)) {
            // The part of the file name before the first dot must be the name of an
            // ImageViewMask.Shape constant. The shape is saved and drawn, and the frame stays as
            // it was.
            stickerView.shape = ImageViewMask.Shape.valueOf(item.name.substring(0, item.name.indexOf('.')));
            imageData.saveImageMask(stickerView.shape);
            stickerView.invalidate();
        } else if (item.type == MediaStoreData.Type.frames || item.type == MediaStoreData.Type.clear_frame) {
            // A clear row saves a null frame and a null window. A frame item saves its window from
            // the item's corner coordinates.
            String frame = item.type == MediaStoreData.Type.frames ? item.url : null;
            imageData.saveFrameRectImage(frame == null ? null : new Rect(item.frameX1, item.frameY1, item.frameX2, item.frameY2), frame);
            showFrame(frame);
        } else if (item.type == MediaStoreData.Type.backgrounds || item.type == MediaStoreData.Type.clear_background) {
            // Clearing sets opaque white in the #AARRGGBB form the colour picker writes.
            String background = item.type == MediaStoreData.Type.backgrounds ? item.url : "#ffffffff";
            imageData.saveBackgroundImage(background);
            imageData.saveBackgroundBlurred(false);
            // Picking any background turns the blur off, and the menu is rebuilt so its check mark
            // follows.
            invalidateOptionsMenu();
            showBackground(background);
        }
    }

    /** The frame (a gallery address or a local Uri) into the frame view, which the canvas draws. */
    private void showFrame(String frame) {
        if (frame == null) {
            frameImageView.setImageDrawable(null);
            // The canvas is redrawn so the removed frame disappears from it as well.
            stickerView.invalidate();
            return;
        }
        // Glide loads asynchronously. Overriding setResource redraws the canvas once the drawable
        // is in the frame view; without this, the canvas would keep the old frame until its next
        // draw.
        Glide.with(this).load(frame).into(new DrawableImageViewTarget(frameImageView) {
            @Override
            protected void setResource(Drawable resource) {
                super.setResource(resource);
                stickerView.invalidate();
            }
        });
    }

    /** A background that is no colour is a gallery image, shown over white. */
    private boolean showBackgroundImage(String background) {
        // Colours start with "#". Anything else is loaded as an image address or Uri.
        if (background.startsWith("#")) return false;
        // White shows behind transparent parts of the image and while it loads.
        backgroundImageView.setBackgroundColor(Color.WHITE);
        Glide.with(this).load(background).into(backgroundImageView);
        return true;
    }

    /**
     * A confirmed share counts towards the rating prompt.
     */
    public static void addShareCount(Context context) {
        AppRate.addCount(context);
    }
}
