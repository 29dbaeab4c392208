/*
 * Wraps a SQLite database named "Pay" holding a Payments table and an Encash table, reached
 * through one lazily created instance. onCreate builds both tables, and onUpgrade drops only
 * Payments before calling onCreate again. Each public method opens the database, runs one
 * statement or query, turns the cursor into records, chart entries or strings, and closes the
 * database before returning, so no connection stays open between calls. Most query methods take
 * raw SQL, or a WHERE fragment, from the caller and splice it in as given. generateTestPayments
 * fills Payments with generated rows inside one transaction.
 */
package net.ixralix.mobkiosk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.github.mikephil.charting.data.BarEntry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class PaymentDatabase extends SQLiteOpenHelper {

    private static PaymentDatabase instance;
    /**
     * The first call creates the helper from the application context so it does not keep an
     * Activity alive; later calls return the same object and ignore their context.
     */
    public static PaymentDatabase getInstance(Context context)
    {
        if (instance == null) {
            instance = new PaymentDatabase(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Version 1; raising the number makes SQLiteOpenHelper call onUpgrade on existing databases.
     */
    public PaymentDatabase(Context context) { super(context, "Pay", null, 1);}

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters because queryPayments reads by position: id 0, Service 1, Amount 2,
        // Fee 3, ExtId 5, ParType1 6, Param1 7, rPar1-3 at 26-28, Description 29, PayId 30,
        // PayDate 31, State 33, regDate 36. id is INTEGER PRIMARY KEY, so SQLite assigns it when
        // an insert leaves it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS Payments(id INTEGER PRIMARY KEY NOT NULL," +
                "Service INTEGER DEFAULT 0,Amount INTEGER DEFAULT 0,Fee INTEGER DEFAULT 0," +
                "ReceiptNum TEXT,ExtId TEXT,ParType1 INTEGER DEFAULT 0,Param1 TEXT,ParType2 INTEGER DEFAULT 0," +
                "Param2 TEXT,ParType3 INTEGER DEFAULT 0,Param3 TEXT,ParType4 INTEGER DEFAULT 0," +
                "Param4 TEXT,ParType5 INTEGER DEFAULT 0,Param5 TEXT,ParType6 INTEGER DEFAULT 0," +
                "Param6 TEXT,ParType7 INTEGER DEFAULT 0,Param7 TEXT,ParType8 INTEGER DEFAULT 0," +
                "Param8 TEXT,ParType9 INTEGER DEFAULT 0,Param9 TEXT,ParType10 INTEGER DEFAULT 0," +
                "Param10 TEXT,rPar1 TEXT,rPar2 TEXT,rPar3 TEXT,Description TEXT," +
                "PayId INTEGER DEFAULT 0,PayDate TEXT,SessionId INTEGER DEFAULT 0," +
                "State INTEGER DEFAULT 0,Printed INTEGER DEFAULT 0,Receipt TEXT," +
                "regDate  TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL)");
        // Positions used by queryEncash: id 0, Qty 1, Total 2, regDate 5, Printed 6, Sended 7;
        // Receipt, Cassette and State are not read back.
        db.execSQL("CREATE TABLE IF NOT EXISTS Encash (\n" +
                "    id integer PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                "    Qty INT,\n" +
                "    Total REAL,\n" +
                "    Receipt TEXT,\n" +
                "    Cassette TEXT,\n" +
                "    regDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                "    Printed INT NOT NULL DEFAULT (0),\n" +
                "    Sended  INT NOT NULL DEFAULT (0),\n" +
                "    State INTEGER NOT NULL DEFAULT (0)\n" +
                ")");
    }

    // Fills the Payments table with generated sample rows spread over the days of the current year
    public void generateTestPayments() {

        // Prefix lists by service code: codes1 for 100, codes2 for 101, codes3 for 102, codes4 for
        // 104 and codes5 for 105.
        String codes1[] = {"0610","0611","0613","0615","0616",
                           "0618","0622","0623","0624","0628",
                           "0636","0637","0639","0641","0642",
                           "0643","0648","0650","0651","0652",
                           "0653","0654","0655","0658","0659",
                           "0661","0662","0666","0667","0668",
                           "0670","0671","0672","0673","0676",
                           "0677","0678","0689","0696","0697"};
        String codes2[] = {"0612","0614","0617","0619","0620","0621","0625","0631","0632",
                           "0640","0644","0645","0649","0656","0657","0660","0663","0664",
                           "0665","0669","0674","0675","0679","0691","0693","0694"};
        String codes3[] = {"0600","0601","0602","0603","0604","0605","0606","0607","0608",
                           "0609","0626","0627","0629","0630","0633","0634","0635","0638",
                           "0650","0680","0681","0690","0698","0699","0640","0646","0647","0695",};
        String codes4[] = {"0526","0527","0529","0533","0534","0538","0540","0546","0547","0550","0553"};
        String codes5[] = {"0605","0640","0646","0680","0681"};

        Random random = new Random();

        int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        // Fifty rows for each day elapsed this year, e.g. day 40 gives 2000 rows.
        int countN = day * 50;

        String amount[] = {"5","10","20","25","30","50","100","200","300","665","1200"};

        SQLiteDatabase db = getWritableDatabase();

        // Bind order: 1 Service gets the service code, 2 Amount, 3 Fee 0, 4 ExtId gets the loop
        // index, 5/6 ParType1 1 and Param1 the generated number, 7/8 ParType2 22 and an empty
        // Param2, 9 State, 10 regDate.
        String sql = "INSERT INTO Payments (SERVICE,AMOUNT,FEE,EXTID,PARTYPE1,PARAM1,PARTYPE2,PARAM2,STATE,REGDATE)" +
                " VALUES (?,?,?,?,?,?,?,?,?,?);";

        // The statement is compiled once and rebound for each row, and the transaction commits
        // every row together instead of one write per insert.
        SQLiteStatement statement = db.compileStatement(sql);
        db.beginTransaction();
        // Declared outside the loop, so a service code other than 100, 101, 102, 104 or 105 reuses
        // the previous row's value.
        String param1 = "";
        for (int i = 0; i < countN; i++) {
            int k = new Random().nextInt(amount.length);
            int n = new Random().nextInt(KioskUtil.serviceCodes.length);
            int service = KioskUtil.serviceCodes[n];
            // nextInt(899999) + 100000 gives 100000 to 999999, always six digits, so Param1 is a
            // four-character prefix plus six digits, e.g. "0610" + "123456" = "0610123456".
            int randint = random.nextInt(899999)+100000;
            if (service == 100) {
                int m = new Random().nextInt(codes1.length);
                param1 = codes1[m] + "" + randint;
            } else if (service == 101) {
                int o = new Random().nextInt(codes2.length);
                param1 = codes2[o] + "" + randint;
            } else if (service == 102) {
                int p = new Random().nextInt(codes3.length);
                param1 = codes3[p] + "" + randint;
            }else if (service == 104) {
                int q = new Random().nextInt(codes4.length);
                param1 = codes4[q] + "" + randint;
            }else if (service == 105) {
                int q = new Random().nextInt(codes5.length);
                param1 = codes5[q] + "" + randint;
            }

            String sState = "" + (i + 1);
            // State follows the 1-based row number: one ending in "14" gets -3, one ending in "9"
            // gets 90, all others 3. E.g. 14 and 114 give -3, 19 gives 90, while 9 stays 3 because
            // single-digit numbers skip the check.
            int payState = 3;
            if (sState.length() > 1) {
                if (sState.substring(sState.length() - 2).equals("14")) {
                    payState = -3;
                }else if (sState.substring(sState.length() - 1).equals("9")){
                    payState = 90;
                }
            }

            // Hours run 1 to 23 and minutes 1 to 59; the format below passes hours for both the
            // first and the third field.
            int hours = 1 + random.nextInt(23);
            int minutes = 1 + random.nextInt(59);

            Calendar calendar = new GregorianCalendar();
            SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            // The offset from today is floor((i + 1) / 10) - (day - 1). With day 40, i 0 to 8 give
            // -39 (1 January), i 9 gives -38, and every further ten rows move one day later.
            int days = 0 - (day - 1 - (int) Math.floor((float) (i + 1) / 10));

            // Adding to DAY_OF_MONTH rolls over month and year boundaries, so negative offsets
            // reach back into earlier months.
            calendar.add(GregorianCalendar.DAY_OF_MONTH, days);
            String regDate = dateFormat.format(calendar.getTime()) + String.format(Locale.getDefault()," %02d:%02d:%02d", hours, minutes, hours);

            statement.clearBindings();
            statement.bindLong(1, KioskUtil.serviceCodes[n]);
            statement.bindDouble(2, Double.parseDouble(amount[k]));
            statement.bindLong(3, 0);
            statement.bindLong(4, i);
            statement.bindLong(5, 1);
            statement.bindString(6, param1);
            statement.bindLong(7, 22);
            statement.bindString(8, "");
            statement.bindLong(9, payState);
            statement.bindString(10, regDate);
            statement.execute();
        }
        // Marking success before endTransaction commits the batch; without it endTransaction would
        // roll back every insert.
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }

    /**
     * Deletes all rows, drops the table and reruns onCreate; CREATE TABLE IF NOT EXISTS there
     * rebuilds only the dropped table and leaves the other untouched. tableName is inserted into
     * the SQL text as given.
     */
    public void dropTable(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "DELETE FROM " + tableName;
        String dropSql =  "DROP TABLE IF EXISTS "+ tableName;

        db.execSQL(sql);
        db.execSQL(dropSql);
        onCreate(db);
        db.close();
    }

    /**
     * Encash survives an upgrade: only Payments is dropped, and onCreate skips Encash because it
     * already exists.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // удаляем таблицу, если она существует
        db.execSQL("DROP TABLE IF EXISTS Payments");
        // создаём таблицу заново
        onCreate(db);
    }

    /**
     * Creates Encash first if needed; Receipt, regDate, Printed, Sended and State take their
     * column defaults. SQLiteDatabase.insert returns the new row id, or -1 on failure.
     */
    public long insertEncash(int qty,Double total,String cassette) {
        long insertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        createEncashTable();
        ContentValues values = new ContentValues();
        values.put("Qty",  qty);
        values.put("Total",  total);
        values.put("Cassette",  cassette);
        insertId = db.insert("Encash", null, values);
        db.close();
        return insertId;
    }

    /**
     * Sets only eight columns, so State starts at 0, PayId at 0 and regDate at the current
     * timestamp. Returns the row id that queryPayments later reads back as column 0, or -1 on
     * failure.
     */
    public long insertPayment(PaymentRecord paymentRecord) {
        long insertId = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Service",  paymentRecord.getService());
        values.put("Amount",  paymentRecord.getAmount());
        values.put("Fee",  paymentRecord.getFee());
        values.put("ExtId",  paymentRecord.getExtId());
        values.put("ParType1",  paymentRecord.getParType1());
        values.put("Param1",  paymentRecord.getParam1());
        values.put("ParType2",  paymentRecord.getParType2());
        values.put("Param2",  paymentRecord.getParam2());
        insertId = db.insert("Payments", null, values);
        db.close();

        return insertId;
    }

    /**
     * The state is written as a quoted literal; the INTEGER column affinity stores it as a number,
     * e.g. '3' becomes 3. The return value is 0 whatever the statement changes.
     */
    public int updateState(Long id, int state) {
        String sql = "UPDATE Payments SET State='" + state + "' WHERE id=" + id;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        Log.d("SQL", "SQL updateState:" + sql);
        return 0;
    }

    /**
     * Same pattern as updateState, applied to PayId.
     */
    public int updatePayId(Long id, int payId) {
        String sql = "UPDATE Payments SET PayId='" + payId + "' WHERE id=" + id;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        Log.d("SQL", "SQL updatePayId:" + sql);
        return 0;
    }

    /**
     * Runs any single statement that returns no rows.
     */
    public void execute(String sql) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql);
        db.close();
    }

    /**
     * query is the WHERE clause, e.g. "State=3". SUM over no matching rows yields NULL, so the
     * result is then null rather than the initial "".
     */
    public String sumAmount(String query) {
        SQLiteDatabase db = this.getReadableDatabase();
        String total = "";
        String sql = "SELECT sum(Amount) FROM Payments WHERE " + query;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {

            total = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return total;
    }

    /**
     * Counts by fetching the id of every matching row and reading the cursor size.
     */
    public int countPayments(String query) {
        SQLiteDatabase db = this.getReadableDatabase();
        int count;
        String sql = "SELECT id FROM Payments WHERE " + query;
        Cursor cursor = db.rawQuery(sql, null);
        count = cursor.getCount();

        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return count;
    }

    /**
     * Same DDL as in onCreate, so insertEncash also works on a database created before Encash
     * existed.
     */
    public void createEncashTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS Encash (\n" +
                "    id integer PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                "    Qty INT,\n" +
                "    Total REAL,\n" +
                "    Receipt TEXT,\n" +
                "    Cassette TEXT,\n" +
                "    regDate TIMESTAMP DEFAULT CURRENT_TIMESTAMP,\n" +
                "    Printed INT NOT NULL DEFAULT (0),\n" +
                "    Sended  INT NOT NULL DEFAULT (0),\n" +
                "    State INTEGER NOT NULL DEFAULT (0)\n" +
                ")");
    }

    /**
     * Takes a complete query. Each row's first column is parsed as an integer and paired with its
     * 0-based row position; a NULL or non-integer value throws NumberFormatException.
     */
    public ArrayList queryItems(String query) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<BarEntry> paymentsList = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            int i = 0;
            do {
                paymentsList.add(
                        new BarEntry(
                                Integer.parseInt(cursor.getString(0)),
                                i
                        )
                );
                i++;
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return paymentsList;
    }

    /**
     * Maps each matching row by column position into a PaymentRecord. ReceiptNum, Param3-10,
     * SessionId, Printed and Receipt are not copied. The integer parses work on the columns with
     * DEFAULT 0, but a NULL Amount or Fee, possible when inserted explicitly, would throw.
     */
    public List<PaymentRecord> queryPayments(String query) {
        List<PaymentRecord> orderList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT  * FROM Payments WHERE " + query;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                PaymentRecord payment = new PaymentRecord();
                payment.setPaymentId(Long.parseLong(cursor.getString(0)));
                payment.setService(Integer.parseInt(cursor.getString(1)));
                payment.setAmount(Double.parseDouble(cursor.getString(2)));
                payment.setFee(Double.parseDouble(cursor.getString(3)));
                payment.setExtId(cursor.getString(5));
                payment.setParType1(Integer.parseInt(cursor.getString(6)));
                payment.setParam1(cursor.getString(7));
                payment.setParType2(Integer.parseInt(cursor.getString(8)));
                payment.setParam2(cursor.getString(9));
                payment.setRegDate(cursor.getString(36));
                payment.setState(Integer.parseInt(cursor.getString(33)));
                payment.setRPar1(cursor.getString(26));
                payment.setRPar2(cursor.getString(27));
                payment.setRPar3(cursor.getString(28));
                payment.setDescription(cursor.getString(29));
                payment.setPayId(Integer.parseInt(cursor.getString(30)));
                payment.setPayDate(cursor.getString(31));
                orderList.add(payment);
            } while (cursor.moveToNext());

        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return orderList;
    }

    /**
     * Takes a complete query and returns how many rows it yields.
     */
    public int countRows(String query){
        SQLiteDatabase db = this.getWritableDatabase();
        int count;
        Cursor cursor = db.rawQuery(query, null);
        count = cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return count;
    }

    /**
     * The columns of the first row, one value each.
     */
    public String[] queryColumn(String query){

        // With no rows the array still has one slot per column, and every slot is null.
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        int count = cursor.getColumnCount();
        String[] items = new String[count];
        if (cursor.moveToFirst()) {
            for (int i = 0; i < count; i++) {
                items[i] = cursor.getString(i);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return items;
        
    }

    /**
     * Splits the first column's first ten characters into five pairs, e.g. "2401151230" becomes
     * "24-01-15-12-30"; a value shorter than ten characters throws
     * StringIndexOutOfBoundsException.
     */
    public ArrayList queryDateCodes(String query){
        ArrayList<String> list = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                String code = cursor.getString(0);
                list.add(code.substring(0, 2)+"-"+
                        code.substring(2, 4)+"-"+
                        code.substring(4, 6)+"-"+
                        code.substring(6, 8)+"-"+
                        code.substring(8, 10));

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return list;
    }

    /**
     * query is a WHERE clause; the cursor positions follow the Encash DDL, and the parses assume
     * Qty and Total are not NULL.
     */
    public List<EncashRecord> queryEncash(String query){
        List<EncashRecord> encashList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String sql = "SELECT  * FROM Encash WHERE " + query;
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                EncashRecord encash = new EncashRecord();
                encash.setId(Long.parseLong(cursor.getString(0)));
                encash.setQty(Integer.parseInt(cursor.getString(1)));
                encash.setTotal(Double.parseDouble(cursor.getString(2)));
                encash.setRegDate(cursor.getString(5));
                encash.setPrinted(Integer.parseInt(cursor.getString(6)));
                encash.setSended(Integer.parseInt(cursor.getString(7)));
                encashList.add(encash);
            } while (cursor.moveToNext());

        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        return encashList;
    }


}
