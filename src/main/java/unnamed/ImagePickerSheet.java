/*
 * Lets the user pick one image from the device in a bottom sheet. onCreateView queries the media
 * store once for all image ids, newest first, and shows them in a three-column grid, with a camera
 * tile in front when enabled. Tapping an image or finishing a capture sends the uri to the
 * listener through select, which then closes the sheet. The pending camera uri and the tile flag
 * survive recreation through the saved state.
 */
package unnamed;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Bottom sheet with a grid of the device's images, newest first, and optionally a camera tile
 * first. The chosen image's uri goes to the listener and the sheet closes.
 */
public class ImagePickerSheet extends BottomSheetDialogFragment {

    /**
     * Matched in onActivityResult to tell the camera result apart from other results.
     */
    private static final int REQUEST_CAMERA = 1;

    public interface OnImageSelectedListener {
        void onImageSelected(Uri uri);
    }

    /**
     * Set only through Builder and, unlike the two fields below, not written to the saved state.
     */
    private OnImageSelectedListener listener;
    private boolean showCameraTile;
    /**
     * Placeholder row created before starting the camera. It is null when no capture is pending
     * and after a cancelled capture has been cleaned up.
     */
    private Uri cameraUri;

    public void show(FragmentManager fragmentManager) {
        // A fixed tag, so the sheet can be found by it in the fragment manager.
        show(fragmentManager, "ImagePickerSheet");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the flag and the pending uri after recreation, for example when the sheet was
        // recreated while the camera ran.
        if (savedInstanceState != null) {
            showCameraTile = savedInstanceState.getBoolean("showCameraTile");
            cameraUri = savedInstanceState.getParcelable("cameraUri");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("showCameraTile", showCameraTile);
        outState.putParcelable("cameraUri", cameraUri);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ArrayList<Uri> images = new ArrayList<>();
        // There is no selection, so every external image row is read. A null cursor leaves the
        // list empty, and the grid then shows at most the camera tile.
        Cursor cursor = requireContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)));
            }
            cursor.close();
        }
        // The shift between adapter positions and list indexes. With the camera tile, position 0
        // is the camera and position 3 shows images.get(2).
        final int offset = showCameraTile ? 1 : 0;
        RecyclerView grid = new RecyclerView(requireContext());
        grid.setLayoutManager(new GridLayoutManager(requireContext(), 3));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                ImageView tile = new ImageView(parent.getContext());
                tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Height is a third of the parent's measured width, which with three columns makes
                // the tiles square.
                tile.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.getMeasuredWidth() / 3));
                return new RecyclerView.ViewHolder(tile) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
                ImageView tile = (ImageView) holder.itemView;
                if (position < offset) {
                    // The scale type is set in both branches because holders are reused between
                    // camera and image tiles.
                    tile.setScaleType(ImageView.ScaleType.CENTER);
                    tile.setImageResource(android.R.drawable.ic_menu_camera);
                } else {
                    tile.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    ImageLoader.getInstance().displayImage(images.get(position - offset).toString(), tile);
                }
                tile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time rather than the bound one, since the
                        // row may have moved after binding.
                        int position = holder.getAdapterPosition();
                        if (position < offset) {
                            openCamera();
                        } else {
                            select(images.get(position - offset));
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return images.size() + offset;
            }
        });
        return grid;
    }

    private void openCamera() {
        // Inserts an empty media row first, so the camera app has a uri to write the photo into.
        cameraUri = requireContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, cameraUri), REQUEST_CAMERA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            select(cameraUri);
        } else if (requestCode == REQUEST_CAMERA && cameraUri != null) {
            requireContext().getContentResolver().delete(cameraUri, null, null);
            cameraUri = null;
        }
    }

    private void select(Uri uri) {
        if (listener != null) {
            listener.onImageSelected(uri);
        }
        // Dismisses even when no listener is set, in which case the choice is simply dropped.
        dismiss();
    }

    public static class Builder {
        private OnImageSelectedListener listener;
        /**
         * The camera tile is shown unless turned off.
         */
        private boolean showCameraTile = true;

        public Builder(Context context) {
        }

        public Builder setOnImageSelectedListener(OnImageSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setShowCameraTile(boolean showCameraTile) {
            this.showCameraTile = showCameraTile;
            return this;
        }

        public ImagePickerSheet build() {
            ImagePickerSheet sheet = new ImagePickerSheet();
            sheet.listener = listener;
            sheet.showCameraTile = showCameraTile;
            return sheet;
        }
    }
}
