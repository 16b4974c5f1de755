/*
 * Shows a PDF as a vertical column of page images. onCreate styles the screen and starts
 * RenderTask with the path and the kind of source. The task works off the UI thread: it downloads
 * a url into the cache or opens a local file, then renders each page to a bitmap. On the UI
 * thread, onPostExecute adds one ImageView per page, or shows a toast when rendering failed. The
 * progress rotator stays visible from onPreExecute until onPostExecute.
 */
package com.taldarel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Shows a PDF attachment page by page. Extras: title, path (a file URI or a url), fileOrUrl
 * ("file" or "url"; a url is downloaded to the cache first), backTo ("home" or "prog").
 */
public class PDFViewer extends AppCompatActivity {

    PTDUser user;
    CustomColors colors;
    /**
     * Container the rendered pages are appended to in page order; onPostExecute is the only place
     * that fills it.
     */
    ViewGroup pages;
    ViewGroup progressRotator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_viewer_layout);
        user = new PTDUser(this);
        colors = new CustomColors(this);
        pages = (ViewGroup) findViewById(R.id.pdf_pages);
        progressRotator = (ViewGroup) findViewById(R.id.rotator_holder);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        colors.updateActionBar(getSupportActionBar());
        colors.setOverflowButtonColor(this);
        colors.updateBackgroundImage((ViewGroup) findViewById(R.id.pdf_viewer_background));
        colors.updateProgressRotator(progressRotator);
        // Passed as a varargs array: index 0 is the path and index 1 the fileOrUrl kind, which is
        // the order doInBackground reads them in.
        new RenderTask().execute(getIntent().getStringExtra("path"), getIntent().getStringExtra("fileOrUrl"));
    }

    /**
     * Renders every page at the screen's width; null when the file can't be fetched or read.
     */
    private class RenderTask extends AsyncTask<String, String, ArrayList<Bitmap>> {

        @Override
        protected void onPreExecute() {
            progressRotator.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<Bitmap> doInBackground(String... params) {
            ArrayList<Bitmap> bitmaps = new ArrayList<>();
            try {
                File file;
                // Only the exact value "url" triggers a download; any other value, including null,
                // treats the path as a file URI.
                if ("url".equals(params[1])) {
                    // Every download goes to the same cache file, and REPLACE_EXISTING overwrites
                    // what an earlier viewing left there, so one downloaded PDF is kept at a time.
                    file = new File(getCacheDir(), "pdf_viewer.pdf");
                    InputStream in = new URL(params[0]).openStream();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    in.close();
                } else {
                    file = new File(Uri.parse(params[0]).getPath());
                }
                PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                int width = getResources().getDisplayMetrics().widthPixels;
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    PdfRenderer.Page page = renderer.openPage(i);
                    // Height keeps the page's aspect ratio in integer arithmetic: a 1080 px wide
                    // screen and a 612 x 792 page give 1080 * 792 / 612 = 1397 px after
                    // truncation. Multiplying first keeps the division from collapsing the ratio
                    // to a whole number.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // The renderer draws page content onto the bitmap as it is, so the bitmap is
                    // filled white first; otherwise blank areas would stay transparent.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    // Closed before the next page opens, because PdfRenderer allows only one open
                    // page at a time.
                    page.close();
                    bitmaps.add(bitmap);
                }
                renderer.close();
            } catch (Throwable e) {
                // Throwable: under Robolectric PdfRenderer fails with an Error, not an Exception.
                Log.e("Exception", "PDFViewer: " + e.toString());
                // Null rather than an empty list is what makes onPostExecute show the error toast;
                // an empty list would just show no pages.
                return null;
            }
            return bitmaps;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
            // Hidden on success and on failure alike, before either branch runs.
            progressRotator.setVisibility(View.GONE);
            if (bitmaps == null) {
                Toast.makeText(getBaseContext(), "There was a problem opening the PDF", Toast.LENGTH_LONG).show();
                return;
            }
            for (Bitmap bitmap : bitmaps) {
                ImageView pageView = new ImageView(PDFViewer.this);
                pageView.setAdjustViewBounds(true);
                pageView.setImageBitmap(bitmap);
                // A MATCH_PARENT width together with setAdjustViewBounds lets each page fit the
                // container width while its height follows the bitmap's ratio.
                pages.addView(pageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.just_logout, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, "prog".equals(getIntent().getStringExtra("backTo")) ? ShowProgram.class : MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_logout) {
            startActivity(user.resetAndReauth());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
