/*
 * Opens a SQLite database with a name the caller gives, at schema version 1, and creates one table
 * from SQL the caller supplies. An upgrade drops that table and runs the same SQL again, so its
 * rows are lost.
 */
package R;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper
{

    private final String tableName;
    private final String createSql;

    public DatabaseHelper(
            Context context,
            String name,
            String tableName,
            String createSql
    ) {
        super(context, name, null,1);
        this.tableName = tableName;
        this.createSql = createSql;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // SQL errors are logged, not thrown, so the database still opens without the table.
            db.execSQL(createSql);
        } catch (Exception e) {
            Log.e("DB_Helper", "Error:",e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
            onCreate(db);
        } catch (Exception e) {
            Log.e("DB_Helper", "Error:",e);
        }
    }
}
