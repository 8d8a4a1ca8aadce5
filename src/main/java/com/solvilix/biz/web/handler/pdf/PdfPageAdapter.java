/*
 * Shows a list of PdfPage entries in a RecyclerView, each entry's type picking its view: a bitmap
 * page or the footer text. setPages swaps the whole list, getItemViewType hands the entry's type
 * to onCreateViewHolder, which builds the view in code, and onBindViewHolder fills only page
 * views.
 */
package com.solvilix.biz.web.handler.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.velrator.goods.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The preview's pages: each rendered page as an image at full width (type 1), then one closing
 * line under the last page (type 2).
 */
public class PdfPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_PAGE = 1;
    public static final int TYPE_FOOTER = 2;

    /**
     * bitmap is read only when type is TYPE_PAGE.
     */
    public static class PdfPage {
        @Nullable
        public final Bitmap bitmap;
        public final int type;

        public PdfPage(@Nullable Bitmap bitmap, int type) {
            this.bitmap = bitmap;
            this.type = type;
        }
    }

    private final Context context;
    private final List<PdfPage> pages = new ArrayList<>();

    public PdfPageAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to newPages do not reach
     * it, and redraws every row since no finer change is reported.
     */
    public void setPages(List<PdfPage> newPages) {
        pages.clear();
        pages.addAll(newPages);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return pages.get(position).type;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Any type other than TYPE_FOOTER gets an ImageView. The footer text is set here once, so
        // binding has nothing to do for it.
        if (viewType == TYPE_FOOTER) {
            TextView footer = new TextView(context);
            footer.setGravity(Gravity.CENTER);
            footer.setText(R.string.biz_pdf_preview_footer);
            view = footer;
        } else {
            ImageView image = new ImageView(context);
            // With adjustViewBounds and wrap-content height, the row's height follows the bitmap's
            // aspect ratio at full width: a 1000x1400 page shown 500 wide is 700 tall.
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view = image;
        }
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // ViewHolder is abstract, so an empty anonymous subclass wraps the view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        PdfPage page = pages.get(position);
        if (page.type == TYPE_PAGE) {
            ((ImageView) holder.itemView).setImageBitmap(page.bitmap);
        }
    }
}
