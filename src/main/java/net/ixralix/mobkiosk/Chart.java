/*
 * Shows payment statistics from the local PaymentDatabase as MPAndroidChart charts. It opens on a
 * monthly bar chart, and the options menu switches between the bar and pie views. Each show method
 * swaps in its own layout with setContentView, opens a new PaymentDatabase into the shared db
 * field and runs its SQL query. It then pairs the resulting entries with a list of x labels and
 * hands them to the chart with a five-second vertical animation. Pressing back closes this screen
 * and starts IndexForm in its place.
 */
package net.ixralix.mobkiosk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import net.ixralix.mobkiosk.util.PaymentDatabase;

import java.util.ArrayList;

public class Chart extends FragmentActivity implements SearchView.OnQueryTextListener {
    Context context;
    PaymentDatabase db;

    /**
     * Sums Amount per calendar month for payments whose State is 3 or 90 and whose regDate falls
     * between the query's start date and today. strftime with %m-%Y puts every payment of the same
     * month and year into one group, so each group becomes one bar.
     */
    private void showBarChart(){
        db = new PaymentDatabase(this);

        // Replacing the whole content view means a later menu choice rebuilds the screen from
        // scratch rather than updating the chart already shown.
        setContentView(R.layout.chartbar);

        BarChart chart = (BarChart) findViewById(R.id.chart);
        String monthly =
                "SELECT sum(Amount), strftime(\"%m-%Y\", regDate) as 'month-year' " +
                " from Payments WHERE State IN (3,90)" +
                " AND date(regDate) BETWEEN DATE('2016-01-01') AND DATE('NOW') GROUP BY strftime(\"%m-%Y\", regDate)";
        // The same query string is run again below to read the labels, so the entries and the
        // labels come from identical rows.
        ArrayList entries = db.queryItems(monthly);
        BarDataSet dataset = new BarDataSet(entries, "Share of Operators");
        ArrayList<String> labels = new ArrayList<String>();
        // each bar is labelled with the month-year of its row
        Cursor months = db.getReadableDatabase().rawQuery(monthly, null);
        while (months.moveToNext()) labels.add(months.getString(1));
        months.close();
        // Both the entries and the labels have been read by this point, so the database is no
        // longer needed to build the chart.
        db.close();

        // BarData pairs the labels list and the dataset by position, so the nth month-year label
        // names the nth bar.
        BarData data = new BarData(labels, dataset);
        dataset.setColors(ColorTemplate.COLORFUL_COLORS);
        chart.setData(data);
        chart.animateY(5000);

    }
    /**
     * Counts payments per Service, one slice per group, sorted by Service; unlike the bar chart,
     * no State or date filter applies.
     */
    private void showPieChart(){
        db = new PaymentDatabase(this);
        setContentView(R.layout.chartpie);
        PieChart chart = (PieChart) findViewById(R.id.piechart);

        ArrayList entries = db.queryItems(
                "SELECT count(Service)" +
                " from Payments GROUP BY Service ORDER BY Service");

        PieDataSet dataset = new PieDataSet(entries, "Share of Operators");

        // These labels are fixed and are matched to the slices by position only, so the first
        // label names the first Service in sort order; a change in the set of Service values
        // changes which name each slice gets.
        ArrayList<String> labels = new ArrayList<String>();
        labels.add("IAM");
        labels.add("MEDI");
        labels.add("INWI");
        labels.add("Bayn");
        labels.add("BaynGSM");

        PieData data = new PieData(labels, dataset);
        dataset.setColors(ColorTemplate.COLORFUL_COLORS);
        chart.setDescription("Description");
        chart.setData(data);
        chart.animateY(5000);
    }

    /**
     * Closes this activity and starts IndexForm as a new activity, instead of returning to
     * whatever is below it in the back stack.
     */
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(getApplicationContext(),IndexForm.class));
    }
    @Override
    public void onCreate(Bundle savedInstanceState){
        context = this;
        super.onCreate(savedInstanceState);
        context.getSharedPreferences("ICANAPP", Context.MODE_PRIVATE);

        // The bar chart is the first view; the menu can switch to the pie chart afterwards.
        showBarChart();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Each menu choice reloads data from the database, so tapping again redraws the chart
            // with current values.
            case R.id.makeBarChart:
                showBarChart();
                return true;
            case R.id.makePieChart:
                showPieChart();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Returning false leaves submit handling to the SearchView's default behaviour.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Returning true marks each text change as handled, with no filtering applied.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        return true;
    }

}
