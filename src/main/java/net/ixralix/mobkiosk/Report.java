/*
 * Shows a paged, filterable table of payment records read from PaymentDatabase. onCreate sets
 * default dates and the filter check boxes, then shows today's records. The search button, the
 * menu presets and the search view each build a condition string and pass it to showPage, which
 * counts and sums the matches, sets the page count and paging buttons, and calls showRecords to
 * draw one page as table rows. The paging listeners share baseQuery, pageIndex and pageCount, and
 * dateTargetId tells the single date dialog which date field to fill. prefs must be loaded before
 * the first showPage call, because showRecords reads it for every row.
 */
package net.ixralix.mobkiosk;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import net.ixralix.mobkiosk.util.PaymentDatabase;
import net.ixralix.mobkiosk.util.PaymentRecord;

/**
 * Also serves as the query listener for the action bar SearchView, so typing or submitting text
 * there reruns the report filtered on Param1.
 */
public class Report extends FragmentActivity implements SearchView.OnQueryTextListener {

    Context context;
    PaymentDatabase dbHelper;
    /**
     * The last condition string with records, kept so the next and previous listeners can request
     * other pages of the same result without rebuilding it.
     */
    public String baseQuery;

    private Button nextButton;
    private Button prevButton;
    private TextView startDateView;
    private TextView endDateView;

    /**
     * Holds either nothing or a clause that narrows every report built in onCreate to rows whose
     * Printed is 'FailedDelay'. It is appended after the other conditions, so it needs its leading
     * AND.
     */
    private String delayFilter = "";
    private TextView titleView;
    /**
     * Number of pages for the current result, set in showPage from recordCount and pageSize and
     * read by the paging listeners and updatePageButtons.
     */
    private int pageCount;
    /**
     * Set to 1 only when the launching intent carries "FaildDelay" equal to "1". Any value above 0
     * adds the failed-delay note to the title.
     */
    private int delayFlag;

    /**
     * Id of the date button whose field the date dialog fills. It is written by the four date
     * click handlers just before showDialog and read in dateSetListener.
     */
    private int dateTargetId;

    /**
     * Zero-based index of the page on screen. The page title shows it plus one.
     */
    private int pageIndex = 0;
    public int recordCount = 0;
    /**
     * Rows per page. It is used both for the page count and for the LIMIT and OFFSET values sent
     * to the database.
     */
    public int pageSize = 15;
    /**
     * Sum of the matching amounts as returned by sumAmount. It is parsed with Double.parseDouble,
     * so it must be a plain number string.
     */
    public String totalAmount;
    private CheckBox okCheck;
    private CheckBox delayCheck;
    private CheckBox failCheck;
    private CheckBox iamCheck;
    private CheckBox mediCheck;
    private CheckBox inwiCheck;
    /**
     * The "ICANAPP" preferences. Only the "Demo" integer is read here, once per table row.
     */
    private SharedPreferences prefs;

    /**
     * Sets the paging buttons from pageIndex and pageCount after a page change. With one page or
     * none, both are disabled. On the last page only previous is enabled, and on the first page
     * only next. For example, pageCount 3 and pageIndex 2 disable next and enable previous.
     */
    private void updatePageButtons(){

        Log.d("SQL CheckEnable", "pageCount: " + pageCount + " increment: " + pageIndex);
        if (pageCount < 2){
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
        }else if(pageIndex + 1 == pageCount){
            nextButton.setEnabled(false);
            prevButton.setEnabled(true);
        }else if(pageIndex == 0){
            nextButton.setEnabled(true);
            prevButton.setEnabled(false);
        }else{
            prevButton.setEnabled(true);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Runs the given condition, with its LIMIT and OFFSET already appended, through queryPayments
     * and rebuilds the table from scratch. It adds a header row followed by one clickable row for
     * each returned record, in the order returned.
     */
    public void showRecords(String selectQuery){

        dbHelper = PaymentDatabase.getInstance(context);
        List<PaymentRecord> paymentRecords;
        Log.d("SQL selectQuery: ", selectQuery);
        paymentRecords = dbHelper.queryPayments(selectQuery);

        //Get Table Layout Linear
        TableLayout tbl = (TableLayout) findViewById(R.id.displayLinear);

        // Clearing first keeps earlier pages from piling up under the new one. The header is then
        // inserted at index 0.
        tbl.removeAllViews();

        TextView tvStatus = new TextView(this);
        tvStatus.setText("ST");
        tvStatus.setTextColor(Color.BLACK);
        tvStatus.setMinimumWidth(30);

        TextView tvID = new TextView(this);
        tvID.setText("Id");
        tvID.setTextColor(Color.BLACK);
        tvID.setMinimumWidth(50);

        TextView tvService = new TextView(this);
        tvService.setText("Serv");
        tvService.setTextColor(Color.BLACK);
        tvService.setMinimumWidth(50);

        TextView tvParam = new TextView(this);
        tvParam.setText("Par");
        tvParam.setTextColor(Color.BLACK);
        tvParam.setMinimumWidth(180);

        TextView tvParam2 = new TextView(this);
        tvParam2.setText("*");
        tvParam2.setTextColor(Color.BLACK);
        tvParam2.setMinimumWidth(30);

        TextView tvAmount = new TextView(this);
        tvAmount.setText("MT");
        tvAmount.setTextColor(Color.BLACK);
        tvAmount.setMinimumWidth(70);

        TextView tvDate = new TextView(this);
        tvDate.setText("Date");
        tvDate.setTextColor(Color.BLACK);
        tvDate.setMinimumWidth(140);

        TextView tvTime = new TextView(this);
        tvTime.setText("Time");
        tvTime.setTextColor(Color.BLACK);
        tvTime.setMinimumWidth(70);

        TextView tvDescription = new TextView(this);
        tvDescription.setText("Rest");
        tvDescription.setTextColor(Color.BLACK);
        tvDescription.setMinimumWidth(30);

        TableRow tbrow0 = new TableRow(this);
        tbrow0.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT));
        tbrow0.addView(tvStatus);
        tbrow0.addView(tvID);
        tbrow0.addView(tvService);
        tbrow0.addView(tvParam);
        tbrow0.addView(tvParam2);
        tbrow0.addView(tvAmount);
        tbrow0.addView(tvDate);
        tbrow0.addView(tvTime);
        tbrow0.addView(tvDescription);
        tbl.addView(tbrow0,0);

        // Counts the data rows so every other row can be shaded.
        int x = 0;
        for (PaymentRecord cn: paymentRecords ){

            TableRow tbrow = new TableRow(this);
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT);
            params.setMargins(3, 3, 3, 3);
            tbrow.setLayoutParams(params);

            // x starts at 0, so the first, third and fifth data rows get the grey background and
            // the others keep the table's own.
            if ( x%2 == 0){
                tbrow.setBackgroundColor(Color.rgb(238, 233, 233));
            }

            int statCode = cn.getState() ;
            TextView stText = new TextView(this);
            // The status cell has no text and shows only a colour: state 3 (the "ok" filter) is
            // green, -3 (the "fail" filter) is red, 90 (the "delay" filter) is orange, and any
            // other state is white.
            stText.setBackgroundColor((statCode == 3) ? Color.parseColor("#2a794c") : ((statCode == -3) ? Color.parseColor("#f80124") : (( statCode == 90) ? Color.parseColor("#f49000") : Color.parseColor("#ffffff"))));
            stText.setLayoutParams(params);
            stText.setMinimumWidth(30);

            TextView id = new TextView(this);
            id.setText("" + cn.getPaymentId());
            id.setTextColor(Color.BLACK);
            id.setMinimumWidth(70);

            TextView service = new TextView(this);
            // Services 100, 101 and 102 are shown by a short label. Any other code, such as 104 or
            // 105 from the INWI filter, is shown as its number.
            service.setText(cn.getService() == 100 ? "IAM" : (cn.getService() == 101 ? "ORA" : (cn.getService() == 102 ? "INW" : ""+cn.getService())));
            service.setTextColor(Color.BLACK);
            service.setMinimumWidth(50);

            TextView amount = new TextView(this);
            amount.setText("" + cn.getAmount());
            amount.setTextColor(Color.BLACK);
            amount.setMinimumWidth(70);

            TextView param1 = new TextView(this);
            param1.setText("" + cn.getParam1());
            param1.setTextColor(Color.BLACK);
            param1.setMinimumWidth(180);

            TextView param2 = new TextView(this);
            param2.setText("" + cn.getParam2());
            param2.setTextColor(Color.BLACK);
            param2.setMinimumWidth(30);

            // regDate is read as a date in characters 0-9 and a time in characters 11-18. A
            // regDate shorter than 19 characters throws StringIndexOutOfBoundsException here or
            // below.
            TextView date = new TextView(this);
            date.setText("" + cn.getRegDate().substring(0,10));
            date.setTextColor(Color.BLACK);
            date.setMinimumWidth(140);

            TextView time = new TextView(this);
            time.setText("" + cn.getRegDate().substring(11,19));
            time.setTextColor(Color.BLACK);
            time.setMinimumWidth(70);

            TextView description = new TextView(this);
            description.setText((cn.getDescription() == null) ? "--" : "" + cn.getDescription());
            description.setTextColor(Color.BLACK);
            description.setMinimumWidth(30);

            // The add order must match the header row: status, id, service, param1 (Par), param2
            // (*), amount (MT), date, time, description (Rest).
            tbrow.addView(stText);
            tbrow.addView(id);
            tbrow.addView(service);
            tbrow.addView(param1);
            tbrow.addView(param2);
            tbrow.addView(amount);
            tbrow.addView(date);
            tbrow.addView(time);
            tbrow.addView(description);

            // The toast text defaults to the description cell's text, so a null description shows
            // "--" when the row is tapped.
            String showD = description.getText().toString();

            // in demo mode the row shows a generated message instead of the stored one
            if (prefs.getInt("Demo", 0) > 0){
                showD = (statCode == 3) ? "Transaction: " + cn.getPaymentId() + "" + cn.getService() + cn.getPaymentId() + ". Le numero " + cn.getParam1() + " ete recharge de " + cn.getAmount() + " dirham." : (( statCode == -3) ? "Operation echouee" : "Operation delayed");
            }

            // Copied into a final local because the anonymous click listener can only capture
            // effectively final variables. Each row keeps its own message.
            final String message = showD;
            tbrow.setClickable(true);

            tbrow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            });
            tbl.addView(tbrow,params);
            x++;
        }
    }

    /**
     * Shows page k of the records matching query. It refreshes the count, the total, the income
     * line and the page title, then installs paging listeners that reuse the stored query. Passing
     * an empty result hides the totals block and disables both paging buttons. Every caller in
     * this class passes k = 0.
     */
    public void showPage(String query, int k){

        LinearLayout lb = (LinearLayout) findViewById(R.id.resBlock) ;

        prevButton = (Button) findViewById(R.id.prev);
        nextButton = (Button) findViewById(R.id.next);
        titleView = (TextView) findViewById(R.id.title);
        TextView total = (TextView) findViewById(R.id.total);
        TextView income = (TextView) findViewById(R.id.myincome);

        Log.d("SQL CheckEnable", "Page: " + k);
        Log.d("SQL CheckEnable", "Query: " + query);
        // Previous starts disabled when showing the first page. The next button's state depends on
        // the count, so it is set further down.
        prevButton.setEnabled( (k == 0) ? false : true);

        dbHelper = PaymentDatabase.getInstance(context);
        // The same condition string, without LIMIT, drives the count, the sum and the row query,
        // so all three describe the same set of records.
        recordCount = dbHelper.countPayments(query);

        if (recordCount > 0){

            lb.setVisibility(View.VISIBLE);
            totalAmount = dbHelper.sumAmount(query);

            // Integer division plus one page for any remainder. For example, 31 records with
            // pageSize 15 give 31/15 = 2, and 31 % 15 = 1 adds 1, so there are 3 pages. Exactly 30
            // records give 2 pages.
            pageCount = Math.round((recordCount/pageSize) + (recordCount % pageSize == 0 ? 0 : 1));
            baseQuery = query;
            pageIndex = k;
            Log.d("SQL CheckEnable", "pageCount: " + pageCount + " increment: " + pageIndex);
            // Next is disabled when the whole result fits on the current page. With a single page
            // this is true at pageIndex 0.
            nextButton.setEnabled( (pageIndex + 1 == pageCount) ? false : true);
            titleView.setText("Page 1 of " + pageCount);
            // The income line is the total times 0.06, rounded to two decimals. A total of 250.00
            // gives 15.00.
            Double myIncom = Double.parseDouble(totalAmount)*0.06;

            total.setText("Total: " + String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(totalAmount)) + "DH ");
            income.setText("(mes revenus: " + String.format(Locale.ENGLISH, "%.2f", Math.round(myIncom*100.00)/100.00f)+"DH)");

            // The first page's rows are fetched straight away. Later pages come from the listeners
            // below.
            showRecords(query + " LIMIT " + pageSize + " OFFSET " + k);

            // setOnClickListener replaces any earlier listener, so each showPage call leaves
            // exactly one listener that reads the current baseQuery and pageCount. Advancing from
            // pageIndex 1 to 2 requests OFFSET 30, which is rows 31 to 45 with pageSize 15.
            nextButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    pageIndex++;
                    int offset = pageIndex * pageSize;
                    titleView.setText("Page " + (pageIndex+1) + " of " + pageCount);
                    showRecords(baseQuery + " LIMIT " + pageSize + " OFFSET " + offset);
                    updatePageButtons();
                }
            });
            // Mirrors the next listener in the other direction. Going from pageIndex 1 back to 0
            // requests OFFSET 0. updatePageButtons then disables previous, so pageIndex cannot go
            // below 0 through this button.
            prevButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {
                    pageIndex--;
                    int offset = pageIndex * pageSize;
                    titleView.setText("Page " + (pageIndex+1) + " of " + pageCount);
                    showRecords(baseQuery + " LIMIT " + pageSize + " OFFSET " + offset);
                    updatePageButtons();
                }
            });

        }else{
            titleView.setText(this.getResources().getString(R.string.NoRecs));
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            lb.setVisibility(View.GONE);
        }

        // Runs after either branch, so the failed-delay note is added to the page title and to the
        // no-records text alike.
        if (delayFlag > 0){
            titleView.append("\n(Failed Delay)");
        }
    }

    /**
     * Builds the dialog for showDialog(100), which is the only id used here. The framework creates
     * it once and reuses it. Both date fields share it, which works because dateSetListener
     * decides the target from dateTargetId when a date is chosen.
     */
    public Dialog onCreateDialog(int id) {
        switch (id) {
            // id is the id you should have passed in the
            // showDialog(int id) method
            case 100:
                // obtain the current date
                final Calendar c = Calendar.getInstance();

                // fire the dialog with the current date as default
                Dialog datePickerDialog = new DatePickerDialog(this,
                        dateSetListener, c.get(Calendar.YEAR),
                        c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                return datePickerDialog;
            default:
                return null;
        }
    }


    /**
     * Writes the picked date as yyyy-MM-dd into the start or end field, matching the format
     * onCreate uses and the text the SQLite date() comparisons expect. monthOfYear is zero-based,
     * so 1 is added: picking March 5 gives "2-05" plus one month, written as year-03-05.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            // A dateTargetId that matches neither button leaves both fields unchanged.
            switch (dateTargetId){
                case R.id.sDateBut:
                    TextView stDate = (TextView) findViewById(R.id.sDate);
                    stDate.setText(year + "-" + String.format(Locale.ENGLISH,"%02d",(monthOfYear + 1)) + "-" + String.format(Locale.ENGLISH,"%02d",dayOfMonth));
                    break;
                case R.id.eDateBut:
                    TextView enDate = (TextView) findViewById(R.id.eDate);
                    enDate.setText(year + "-" + String.format(Locale.ENGLISH,"%02d",(monthOfYear + 1)) + "-" + String.format(Locale.ENGLISH,"%02d",dayOfMonth));
                    break;
            }
        }
    };

    /**
     * Back closes the report and opens IndexForm in its place instead of returning to whatever was
     * below this activity.
     */
    @Override public void onBackPressed() {
        finish();
        startActivity(new Intent(getApplicationContext(), IndexForm.class));
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        getActionBar().setDisplayHomeAsUpEnabled(true);  //add the left arrow

        setTitle("PM Recharger -> Rapport");

        context = this;
        super.onCreate( savedInstanceState );
        super.setContentView( R.layout.reportform);

        Intent myInt = getIntent();

        String failedDelay;

        // The extra is read as a string, and only the exact text "1" turns on the failed-delay
        // filter.
        if (myInt.getStringExtra("FaildDelay") != null) {
            failedDelay = myInt.getStringExtra("FaildDelay");
            if (failedDelay.equals("1")){
                delayFlag = 1;
            }
        }

        if (delayFlag == 1){
            delayFilter = " AND Printed='FailedDelay' ";
        }

        Log.d("FailedDelay", "FailedDelay: " + delayFilter);

        // Loaded before any showPage call below, because showRecords reads it for every row it
        // draws.
        prefs = context.getSharedPreferences("ICANAPP",Context.MODE_PRIVATE);

        ImageButton sDate = (ImageButton) findViewById(R.id.sDateBut);
        ImageButton eDate = (ImageButton) findViewById(R.id.eDateBut);

        startDateView = (TextView) findViewById(R.id.sDate);
        endDateView = (TextView) findViewById(R.id.eDate);

        // The end date defaults to today and the start date to yesterday. Moving the calendar back
        // one day after formatting today gives both dates from one Calendar.
        final Calendar c = new GregorianCalendar();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

        String myDate = sdf.format(c.getTime());

        endDateView.setText(myDate);
        c.add(Calendar.DATE, -1);

        myDate = sdf.format(c.getTime());
        startDateView.setText(myDate);

        // Each date button and its text field lead to the same dialog. The buttons pass their own
        // id, and the text fields set the matching button id by hand so dateSetListener handles
        // both alike.
        sDate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dateTargetId = v.getId();
                showDialog(100);
            }
        });

        startDateView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dateTargetId = R.id.sDateBut;
                showDialog(100);
            }
        });

        eDate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dateTargetId = v.getId();
                showDialog(100);
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dateTargetId = R.id.eDateBut;
                showDialog(100);
            }
        });

        ImageButton search = (ImageButton) findViewById(R.id.search);

        okCheck = (CheckBox) findViewById(R.id.myOk);
        delayCheck = (CheckBox) findViewById(R.id.myDelay);
        failCheck = (CheckBox) findViewById(R.id.myFail);

        // All six filter boxes start checked, so the first search matches every listed service and
        // the three report states.
        okCheck.setChecked(true);
        delayCheck.setChecked(true);
        failCheck.setChecked(true);

        iamCheck = (CheckBox) findViewById(R.id.myIAM);
        mediCheck = (CheckBox) findViewById(R.id.myMEDI);
        inwiCheck = (CheckBox) findViewById(R.id.myINWI);

        iamCheck.setChecked(true);
        mediCheck.setChecked(true);
        inwiCheck.setChecked(true);

        search.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Builds IN lists from the checked boxes. A list with no checked boxes adds no
                // clause at all, so unchecking every service box matches all services rather than
                // none.
                List<Integer> myService = new ArrayList<>();
                List<Integer> myState = new ArrayList<>();

                if (iamCheck.isChecked()) myService.add(100);
                if (mediCheck.isChecked()) myService.add(101);
                // The INWI box stands for service codes 102, 104 and 105 together.
                if (inwiCheck.isChecked()) {
                    myService.add(102);
                    myService.add(104);
                    myService.add(105);
                }

                String myServices = "";
                if (myService.size() > 0){
                    myServices = " AND Service IN (" + TextUtils.join(", ", myService) + ") ";
                }

                if (okCheck.isChecked()) myState.add(3);
                if (delayCheck.isChecked()) myState.add(90);
                if (failCheck.isChecked()) myState.add(-3);

                String myStates = "";
                if (myState.size() > 0){
                    myStates = " AND State IN (" + TextUtils.join(", ", myState) + ") ";
                }

                // The dates go in as text and are compared with date(regDate) using BETWEEN, which
                // includes both ends. For example, 2-01 to 2-03 of one year covers three whole
                // days. The service and state clauses come next, then delayFilter.
                String query = " date(regDate) BETWEEN '" + startDateView.getText().toString() + "' AND '" + endDateView.getText().toString() + "' " + myServices + myStates + delayFilter;

                showPage(query, 0);
            }
        });

        // The first report covers only the end date, which is today, and the three states, unlike
        // the search button, which covers the start-to-end range.
        String query = "State IN (3,-3,90) AND date(regDate)='" + endDateView.getText().toString() + "' " + delayFilter;
        showPage(query, 0);
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        // The menu's search item is wired to this activity as its query listener. Any exception
        // while doing so is only logged, and the menu is still shown.
        super.onCreateOptionsMenu( menu );
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.report, menu );

        try {

            SearchManager searchManager = (SearchManager) getSystemService( Context.SEARCH_SERVICE );
            SearchView searchView = (SearchView) menu.findItem( R.id.search ).getActionView();
            searchView.setSearchableInfo( searchManager.getSearchableInfo( getComponentName() ) );
            searchView.setSubmitButtonEnabled( true );

            searchView.setOnQueryTextListener( this );
        }catch (Exception e){
            Log.d("Report", "onCreateOptionsMenu: " + e);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String query;
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_report_curr_month:
                // The range runs from the first day of this month to the first day of next month,
                // and both ends are included by BETWEEN.
                query = "date(regDate) BETWEEN date('now','start of month') AND date('now','start of month','+1 month') AND State IN (3,-3,90) ";
                showPage(query, 0);
                return true;
            case R.id.action_report_last3:
                // These bounds are full timestamps, not dates, so regDate is compared with them as
                // text at second precision.
                query = "regDate BETWEEN datetime('now', '-3 days') AND datetime('now', 'localtime') AND State IN (3,-3,90) ";
                showPage(query, 0);
                return true;
            case R.id.action_report_failed_delayed:
                // This preset filters on Printed='FailedDelay' and not on State, so it includes
                // rows in any state.
                query = "regDate BETWEEN datetime('now', '-3 days') AND datetime('now', 'localtime') AND  Printed='FailedDelay' ";
                showPage(query, 0);
                return true;
            case R.id.action_report_today:
                query = "date(regDate)=date('now') AND State IN (3,-3,90)";
                showPage(query, 0);
                return true;
            case R.id.action_report_yesterday:
                // The epoch seconds for now, minus 86400, are turned back into a date. Run at any
                // time on a given day, it gives the previous calendar day.
                query = "date(regDate)=date(strftime('%s','now')-(60*60*24),'unixepoch') AND State IN (3,-3,90)";
                showPage(query, 0);
                return true;
            case R.id.action_report_curr_week:
                // 'weekday 1' moves forward to the next Monday, or stays on the day if it is Monday.
                // Taken from 6 days back, it gives the Monday on or before today. On a Wednesday
                // that is two days back, and on a Monday it is today.
                query = "date(regDate) BETWEEN date('now', '-6 days', 'Weekday 1') AND date('now') AND State IN (3,-3,90) ";
                showPage(query, 0);
                return true;
            case R.id.action_report_lastmonth:
                // BETWEEN is inclusive, so the range ends on the last day of the previous month.
                query = "date(regDate) BETWEEN date('now','start of month','-1 month') AND date('now','start of month','-1 day') AND State IN (3,-3,90)";
                showPage(query, 0);
                return true;
            case R.id.action_report_lastweek:
                // This spans the previous week's Monday through its Sunday, the day before this
                // week's Monday (found as in the current week).
                query = "date(regDate) BETWEEN date('now', '-6 days', 'Weekday 1', '-7 days') AND date('now', '-6 days', 'Weekday 1', '-1 day') AND  State IN (3,-3,90)";
                showPage(query, 0);
                return true;
            // This item only shows a toast. No settings screen is opened from here.
            case R.id.action_settings:
                Toast.makeText(getApplicationContext(), "Settings Clicked", Toast.LENGTH_SHORT).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Called on every change to the search text, so each keystroke reruns the count, sum and first
     * page. Param1 must start with the typed text, and an empty text matches every row in the
     * three states.
     */
    @Override
    public boolean onQueryTextChange(String newQuery) {
        //update the data on change
        // quotes are doubled so the search text stays inside the SQL literal
        String query = "Param1 like '" + String.valueOf(newQuery).replace("'", "''") + "%' AND State IN (3,-3,90)";
        showPage(query, 0);
        return true;
    }

    /**
     * Uses the same prefix filter as onQueryTextChange. Returning false lets the SearchView also
     * perform its default submit handling.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        //handle submitting the query
        String filterQuery = "Param1 like '" + String.valueOf(query).replace("'", "''") + "%' AND State IN (3,-3,90)";
        showPage(filterQuery, 0);
        return false;
    }

}
