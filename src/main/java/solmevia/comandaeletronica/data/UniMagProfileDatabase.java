/*
 * Stores the magnetic reader's settings (manufacturer, model, baud rate) in a one-table SQLite
 * database through SQLiteOpenHelper. The helper creates the table on first open and calls
 * onUpgrade when VERSAO_BANCO rises. Profiles are appended, read newest-first and cleared all at
 * once.
 */
package solmevia.comandaeletronica.data;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The magnetic reader's profile found by auto-config, kept on the device (SQLite) so the next
 * start connects with it. Every insert adds a row and loadProfileFromDB returns the newest one.
 */
public class UniMagProfileDatabase extends SQLiteOpenHelper {

    private static final String NOME_BANCO = "unimag_profile.db";
    private static final int VERSAO_BANCO = 1;
    private static final String TABELA = "uniMagProfile";

    public UniMagProfileDatabase(Context context) {
        super(context, NOME_BANCO, null, VERSAO_BANCO);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABELA + " ("
                + " id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " manufacture TEXT,"
                + " model TEXT,"
                + " baudRate INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops every stored profile, so loadProfileFromDB returns null until a new one
        // is inserted.
        db.execSQL("DROP TABLE IF EXISTS " + TABELA);
        onCreate(db);
    }

    /**
     * Opens the database, creating the table on first use.
     */
    public void initializeDB() {
        getWritableDatabase();
    }

    /**
     * Null when no profile is stored.
     */
    public StructConfigParameters loadProfileFromDB() {
        // "id DESC" with limit "1" picks the newest row, because AUTOINCREMENT ids only grow. The
        // indexes 0 to 2 used below follow the order of the projection.
        Cursor c = getReadableDatabase().query(TABELA, new String[]{"manufacture", "model", "baudRate"},
                null, null, null, null, "id DESC", "1");
        try {
            if (!c.moveToFirst())
                return null;

            StructConfigParameters profile = new StructConfigParameters();
            profile.setManufacture(c.getString(0));
            profile.setModel(c.getString(1));
            profile.setBaudRate(c.getInt(2));
            return profile;
        } finally {
            // Runs on both the null return and the profile return, so the cursor is never left
            // open.
            c.close();
        }
    }

    public void insertProfile(StructConfigParameters profile) {
        ContentValues valores = new ContentValues();
        valores.put("manufacture", profile.getManufacture());
        valores.put("model", profile.getModel());
        valores.put("baudRate", profile.getBaudRate());
        // insertOrThrow throws SQLException on failure, instead of returning -1 as insert would.
        getWritableDatabase().insertOrThrow(TABELA, null, valores);
    }

    public void deleteProfiles() {
        // A null where clause removes every row; AUTOINCREMENT ids are not reused afterwards, so
        // newest-first order still holds.
        getWritableDatabase().delete(TABELA, null, null);
    }
}
