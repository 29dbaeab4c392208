/*
 * Tests the Report and Chart screens over payments written straight into PaymentDatabase. Each
 * test drops the database singleton and gets a new helper; pay() inserts a row as the app does and
 * then overwrites chosen columns with raw SQL, so State, regDate, PayId and Printed can be set to
 * any value. Report is read through its TableLayout rows, title, prev/next buttons and recordCount
 * while date pickers, checkboxes, menu presets, the search view and a notification intent drive
 * it. Chart is read through the bar and pie data it builds.
 */
package net.ixralix.mobkiosk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.*;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.charts.BarChart;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.*;
import net.ixralix.mobkiosk.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ReportChartTest {
    /**
     * SQL expression for today's local date at 08:30:00, pasted into an UPDATE; that time then
     * shows in the Time column.
     */
    static final String TODAY = "date('now','localtime')||' 08:30:00'";
    Context app = RuntimeEnvironment.getApplication();
    PaymentDatabase db;

    @Before public void freshDb() {
        // Clearing the static instance makes getInstance build a new helper, so none from an
        // earlier test is reused.
        ReflectionHelpers.setStaticField(PaymentDatabase.class, "instance", null);
        db = PaymentDatabase.getInstance(app);
    }

    /** Inserts a payment as the app does, then sets the given columns (State, regDate...). */
    void pay(int service, double amount, String param1, String set) {
        // insertPayment returns the new row's id, which the UPDATE then targets; set is pasted
        // into the SQL as written, so its values must be in SQL form.
        long id = db.insertPayment(new PaymentRecord(service, "e", amount, 0.0, 1, param1, 22, ""));
        db.execute("UPDATE Payments SET " + set + " WHERE id=" + id);
    }

    /**
     * With no intent given, Report opens on its default view of today's rows.
     */
    static Report report(Intent... it) { return Robolectric.buildActivity(Report.class, it.length > 0 ? it[0] : null).setup().get(); }
    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    static TableRow row(Report r, int i) { return (TableRow) ((TableLayout) r.findViewById(R.id.displayLinear)).getChildAt(i); }
    /**
     * Row 0 is the header, so payments start at row 1.
     */
    static String cell(Report r, int i, int c) { return ((TextView) row(r, i).getChildAt(c)).getText().toString(); }

    /**
     * Joins the nine columns with '|' after each, as in "ST|Id|Serv|Par|*|MT|Date|Time|Rest|".
     */
    static String cells(Report r, int i) {
        StringBuilder s = new StringBuilder();
        for (int c = 0; c < 9; c++) s.append(cell(r, i, c)).append('|');
        return s.toString();
    }

    /**
     * A page is checked by its title and by whether prev and next are enabled.
     */
    static void page(Report r, String title, boolean prev, boolean next) {
        assertEquals(title, text(r, R.id.title));
        assertEquals(prev, r.findViewById(R.id.prev).isEnabled());
        assertEquals(next, r.findViewById(R.id.next).isEnabled());
    }

    /**
     * Unlike Drive.click this does not idle the main looper afterwards.
     */
    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    @Test public void opensOnTodaysRows() {
        pay(100, 100, "0611", "State=3,Description='Recu 1',regDate=" + TODAY);
        pay(101, 50, "0612", "State=-3,regDate=" + TODAY);
        pay(102, 25, "0613", "State=90,regDate=" + TODAY);
        pay(104, 75, "0614", "State=3,regDate=" + TODAY);
        pay(105, 500, "0615", "State=0,regDate=" + TODAY);
        // Of the six rows, the state-0 row and yesterday's paid row are the two that must not be
        // listed.
        pay(100, 500, "0616", "State=3,regDate=datetime('now','localtime','-1 day')");
        Report r = report();
        assertEquals("ST|Id|Serv|Par|*|MT|Date|Time|Rest|", cells(r, 0));
        // The first data row has an empty status cell, id 1, the service short name, the number,
        // an empty * cell, the amount, date, time and the description in the Rest column.
        assertEquals("|1|IAM|0611||100.0|" + LocalDate.now() + "|08:30:00|Recu 1|", cells(r, 1));
        String[] serv = {"IAM", "ORA", "INW", "104"};
        // Column 0's colour is checked per row; rows 1 and 4, both state 3, share 0xff2a794c while
        // the refused and delayed rows each have their own, and service 104 shows as its number.
        int[] colour = {0xff2a794c, 0xfff80124, 0xfff49000, 0xff2a794c};
        for (int i = 0; i < 4; i++) {
            assertEquals(serv[i], cell(r, i + 1, 2));
            assertEquals(colour[i], ((ColorDrawable) row(r, i + 1).getChildAt(0).getBackground()).getColor());
        }
        assertNull(row(r, 5));
        // 100 + 50 + 25 + 75 = 250, so the refused and delayed rows count in the total.
        assertEquals("Total: 250.00DH ", text(r, R.id.total));
        assertEquals("(mes revenus: 15.00DH)", text(r, R.id.myincome));
        // Tapping a row toasts its description; row 2 has none, so the toast is "--".
        row(r, 1).performClick();
        assertEquals("Recu 1", ShadowToast.getTextOfLatestToast());
        row(r, 2).performClick(); // refused: no message, as its label cell shows
        assertEquals("--", ShadowToast.getTextOfLatestToast());
        backGoesToIndexForm(r);
    }

    /**
     * Back must finish the screen and start IndexForm.
     */
    static void backGoesToIndexForm(Activity a) {
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(IndexForm.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static void pick(Report r, int view, LocalDate d) {
        click(r, view);
        DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0, hence the minus one; idling after the OK click lets the
        // dialog's callback reach Report.
        dlg.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        dlg.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two rows fall on the picked day three days back, and the rows four and two days back lie
     * outside it.
     */
    @Test public void datesAndBoxesNarrowSearchNoMatchSaysNoRecs() {
        String d3 = "date('now','localtime','-3 days')||' 10:00:00'";
        pay(100, 10, "a", "State=3,regDate=" + d3);
        pay(101, 20, "b", "State=-3,regDate=" + d3);
        pay(100, 40, "c", "State=3,regDate=date('now','localtime','-4 days')");
        pay(102, 30, "d", "State=90,regDate=date('now','localtime','-2 days')");
        Report r = report();
        LocalDate d = LocalDate.now().minusDays(3);
        pick(r, R.id.sDateBut, d);
        pick(r, R.id.eDate, d);
        click(r, R.id.search);
        // Both start and end set to that day give its two rows.
        assertEquals(2, r.recordCount);
        ((CheckBox) r.findViewById(R.id.myFail)).setChecked(false);
        // With myFail unchecked the refused row b drops out, leaving only a.
        click(r, R.id.search);
        assertEquals("|1|IAM|a||10.0|" + d + "|10:00:00|--|", cells(r, 1));
        assertNull(row(r, 2));
        ((CheckBox) r.findViewById(R.id.myIAM)).setChecked(false);
        click(r, R.id.search);
        // With myIAM also unchecked nothing matches: the title is NoRecs, both page buttons are
        // off and the totals block is hidden.
        page(r, r.getString(R.string.NoRecs), false, false);
        assertEquals(View.GONE, r.findViewById(R.id.resBlock).getVisibility());
    }

    @Test public void pickedDateFindsItsRowsWhereDigitsAreNative() {
        pay(100, 10, "a", "State=3,regDate=" + TODAY);
        Locale was = Locale.getDefault();
        // An Arabic (Egypt) default locale formats digits natively; the picked date must still
        // find today's row, and the old locale is restored afterwards.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            Report r = report();
            pick(r, R.id.sDateBut, LocalDate.now());
            click(r, R.id.search);
            assertEquals(1, r.recordCount);
        } finally {
            Locale.setDefault(was);
        }
    }

    /**
     * Pages hold 15 rows: 31 rows give 3 pages, page 2 starts at id 16 and page 3 holds only id
     * 31.
     */
    @Test public void paging31RowsIn3Pages() {
        for (int i = 0; i < 31; i++) pay(100, 10, "p", "State=3,regDate=" + TODAY);
        Report r = report();
        page(r, "Page 1 of 3", false, true);
        assertNotNull(row(r, 15));
        click(r, R.id.next);
        page(r, "Page 2 of 3", true, true);
        assertEquals("16", cell(r, 1, 1));
        click(r, R.id.next);
        page(r, "Page 3 of 3", true, false);
        assertEquals("31", cell(r, 1, 1));
        assertNull(row(r, 2));
        click(r, R.id.prev);
        page(r, "Page 2 of 3", true, true);
        click(r, R.id.prev);
        page(r, "Page 1 of 3", false, true);
    }

    @Test public void pageButtonsFollowTheirComment() {
        for (int i = 0; i < 30; i++) pay(100, 10, "p" + i, "State=3,regDate=" + TODAY);
        Report r = report();
        page(r, "Page 1 of 2", false, true);
        click(r, R.id.next);
        page(r, "Page 2 of 2", true, false);
        // Filtering on "p1" matches p1 and p10 to p19, 11 rows, so one page; both buttons are
        // forced on so updatePageButtons must turn them off again.
        r.onQueryTextChange("p1");
        r.findViewById(R.id.prev).setEnabled(true);
        r.findViewById(R.id.next).setEnabled(true);
        ReflectionHelpers.callInstanceMethod(r, "updatePageButtons");
        page(r, "Page 1 of 1", false, false);
    }

    /**
     * One row per day from today back 70 days at noon, using SQLite's UTC date; rows where i % 9
     * == 1 are refused and marked FailedDelay.
     */
    @Test public void menuPresetsShowTheirRows() {
        for (int i = 0; i <= 70; i++)
            pay(100, 10, "p", (i % 9 == 1 ? "State=-3,Printed='FailedDelay'" : "State=3") + ",regDate=date('now','-" + i + " days')||' 12:00:00'");
        Report r = report();
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        LocalDate t = now.toLocalDate(), mon = t.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)), m1 = t.withDayOfMonth(1);
        int[] menu = {R.id.action_report_today, R.id.action_report_yesterday, R.id.action_report_curr_week, R.id.action_report_lastweek,
                R.id.action_report_curr_month, R.id.action_report_lastmonth, R.id.action_report_last3, R.id.action_report_failed_delayed};
        // The first six presets are date ranges, from and to inclusive, paired by index with menu.
        LocalDate[] from = {t, t.minusDays(1), mon, mon.minusDays(7), m1, m1.minusMonths(1)};
        LocalDate[] to = {t, t.minusDays(1), t, mon.minusDays(1), m1.plusMonths(1), m1.minusDays(1)};
        for (int m = 0; m < menu.length; m++) {
            int want = 0;
            for (int i = 0; i <= 70; i++) {
                LocalDate d = t.minusDays(i);
                LocalDateTime at = d.atTime(12, 0);
                // The last two presets count rows whose noon lies from three days ago up to now,
                // the failed-delayed one only the FailedDelay rows; among days 0 to 3 only i = 1
                // can be one.
                if (m < 6 ? !d.isBefore(from[m]) && !d.isAfter(to[m])
                        : !at.isBefore(now.minusDays(3)) && !at.isAfter(LocalDateTime.now()) && (m == 6 || i % 9 == 1)) want++;
            }
            shadowOf(r).clickMenuItem(menu[m]);
            assertEquals("menu " + m, want, r.recordCount);
        }
    }

    @Test public void searchBoxQuoteAndDemoTap() {
        // Demo set to 1 changes what a row tap shows; commit saves it before Report opens.
        app.getSharedPreferences("ICANAPP", 0).edit().putInt("Demo", 1).commit();
        pay(100, 10, "06'11", "State=3");
        pay(101, 20, "0611", "State=3");
        pay(102, 30, "06'12", "State=90");
        pay(102, 40, "06'13", "State=0");
        Report r = report();
        ((SearchView) shadowOf(r).getOptionsMenu().findItem(R.id.search).getActionView()).setQuery("06'1", true);
        assertEquals(2, r.recordCount);
        assertEquals("06'12", cell(r, 2, 3));
        row(r, 1).performClick();
        // In demo mode the tap shows a recharge message built from the row's number and amount.
        assertEquals("Transaction: 11001. Le numero 06'11 ete recharge de 10.0 dirham.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void failedDelayNotificationOpensReport() {
        pay(100, 10, "0611", "PayId=77,State=90,regDate=" + TODAY);
        pay(100, 10, "0612", "PayId=78,State=-3,regDate=" + TODAY);
        // Only PayId 77 is named, so one notification is posted under id 77 and its intent opens
        // Report on that row alone with "(Failed Delay)" under the title.
        KioskUtil.notifyFailedDelays(app, "77");
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(77);
        Report r = report(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(1, r.recordCount);
        assertEquals("0611", cell(r, 1, 3));
        assertEquals("Page 1 of 1\n(Failed Delay)", text(r, R.id.title));
    }

    /**
     * Reads each bar entry's value straight from the chart's data set fields.
     */
    static List<Float> values(Activity a, int id) {
        List<Float> v = new ArrayList<>();
        for (BarEntry e : ((BarChart) a.findViewById(id)).getData().dataSet.entries) v.add(e.value);
        return v;
    }

    @Test public void chartBarPieAndBack() {
        pay(100, 100, "a", "State=3");
        pay(101, 50, "b", "State=90");
        pay(100, 1000, "c", "State=-3");
        pay(102, 70, "d", "State=3,regDate=date('now','start of month','-1 month')");
        Chart c = Robolectric.buildActivity(Chart.class).setup().get();
        List<Float> sums = values(c, R.id.chart);
        sums.sort(null);
        // This month's paid 100 and delayed 50 sum to 150, the refused 1000 is left out, and last
        // month's 70 is its own bar.
        assertEquals(List.of(70f, 150f), sums);
        BarData bars = ((BarChart) c.findViewById(R.id.chart)).getData();
        assertEquals(2, bars.labels.size());
        Map<String, Float> byMonth = new HashMap<>();
        for (int i = 0; i < 2; i++) byMonth.put(bars.labels.get(i), bars.dataSet.entries.get(i).value);
        // Bars are labelled MM-yyyy, matched against the UTC date since SQLite's 'now' is UTC.
        DateTimeFormatter my = DateTimeFormatter.ofPattern("MM-yyyy");
        LocalDate t = LocalDate.now(ZoneOffset.UTC);
        assertEquals(Map.of(t.minusMonths(1).format(my), 70f, t.format(my), 150f), byMonth);
        shadowOf(c).clickMenuItem(R.id.makePieChart);
        // After switching to the pie chart its values must be 2, 1 and 1 in that order; switching
        // back to bars must again give two bars.
        assertEquals(List.of(2f, 1f, 1f), values(c, R.id.piechart));
        shadowOf(c).clickMenuItem(R.id.makeBarChart);
        assertEquals(2, values(c, R.id.chart).size());
        backGoesToIndexForm(c);
    }
}
