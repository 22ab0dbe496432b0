/*
 * Steps through four help pages that all share one layout. showPage clamps the requested number,
 * writes that page's title and an "n/4" counter, and enables Previous and Next only where a
 * neighbouring page exists. Both buttons share one click handler, and the current page number is
 * the only state kept.
 */
package com.nordetix.fwdsportscard;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * How to improve each part of a shot, one page each. The extra "page" (1 to 4) chooses the first
 * page shown; Previous and Next move between them.
 */
public class LiveHelpActivity extends Activity implements View.OnClickListener {

    /**
     * The order of these titles defines page numbers 1 to 4.
     */
    private static final int[] PAGE_TITLES = {R.string.weight_transfer, R.string.rotation_speed, R.string.stick_speed, R.string.flex_gain};

    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_help);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.uinavigationbarbackground));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.previousButton).setOnClickListener(this);
        findViewById(R.id.nextButton).setOnClickListener(this);
        showPage(getIntent().getIntExtra("page", 1));
    }

    private void showPage(int newPage) {
        // Clamping means an extra of 0 shows page 1 and an extra of 9 shows page 4.
        page = Math.max(1, Math.min(PAGE_TITLES.length, newPage));
        ((TextView) findViewById(R.id.headerTextView)).setText(PAGE_TITLES[page - 1]);
        ((TextView) findViewById(R.id.pageTextView)).setText(page + "/" + PAGE_TITLES.length);
        ((Button) findViewById(R.id.previousButton)).setEnabled(page > 1);
        ((Button) findViewById(R.id.nextButton)).setEnabled(page < PAGE_TITLES.length);
    }

    @Override
    public void onClick(View v) {
        // Any click that is not Next counts as Previous. The ends are kept in range by the
        // disabled buttons, and by the clamp in showPage as well.
        showPage(v.getId() == R.id.nextButton ? page + 1 : page - 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar Up arrow closes this screen rather than opening a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
