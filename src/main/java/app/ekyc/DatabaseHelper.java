/*
 * Owns the app's local SQLite database, version 9. onCreate builds eight tables and seeds a single
 * Liveness row. onUpgrade rebuilds every table except LOGO from scratch and reseeds Liveness.
 * getImageByName reads a stored blob back by name from the IMAGE table.
 */
package app.ekyc;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private final Context context;

    public DatabaseHelper(Context context) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade on existing installs.
        // That wipes the data in every table except LOGO.
        super(context, "Qadir", (SQLiteDatabase.CursorFactory) null, 9);
        this.context = context;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase database) {
        // Every statement uses IF NOT EXISTS, so re-running onCreate against existing tables does
        // not fail.
        database.execSQL("CREATE TABLE IF NOT EXISTS [LOGO](\n [File] BLOB, \n [Name] TEXT );");
        database.execSQL("CREATE TABLE IF NOT EXISTS [AcademyList]( [sign] BLOB,  [personid] TEXT,  [FaceStatus] TEXT,  [FingerStatus] TEXT,  [SignStatus] TEXT  ); ");
        database.execSQL("CREATE TABLE IF NOT EXISTS [ELECTIONQUESTION]( [title] TEXT ,  [userCanSee] BOOLEAN ,  [nameSave] BOOLEAN ,  [finished] BOOLEAN ,  [LOA] TEXT  ); ");
        database.execSQL("CREATE TABLE IF NOT EXISTS [ELECTIONANSWER]( [title] TEXT ,  [questionId] TEXT );");
        database.execSQL("CREATE TABLE IF NOT EXISTS [ELECTIONVOTE]( [date] TEXT ,  [questionId] TEXT ,  [answerId] TEXT ,  [personId] TEXT );");
        database.execSQL("CREATE TABLE IF NOT EXISTS [IMAGE](\n [File] BLOB, \n [Name] TEXT );");
        database.execSQL("CREATE TABLE IF NOT EXISTS [Liveness]( [counter] INTEGER ,  [reset] INTEGER );");
        database.execSQL("CREATE TABLE IF NOT EXISTS [CER]( [cerfile] BLOB ,  [name] TEXT );");
        // Seeds a single Liveness row with counter and reset both 0. onUpgrade repeats this step,
        // so the table holds exactly one row after either path.
        database.execSQL("INSERT INTO Liveness (counter,reset) VALUES( 0,0 );");
    }

    public byte[] getImageByName(String name) {
        try {
            // SQLite identifiers are case-insensitive, so Image here matches the IMAGE table
            // created above.
            String query = "SELECT * FROM Image WHERE Name = ?";
            Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{name});
            // If several rows share the name, only the first row returned is read.
            if (cursor.moveToFirst()) {
                // The result is null both when no row matches and when any error occurs, so
                // callers cannot tell the two cases apart.
                return cursor.getBlob(cursor.getColumnIndex("File"));
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Runs regardless of oldVersion and newVersion. Each table is dropped, losing its rows,
        // and then recreated with the same schema as in onCreate. LOGO is never dropped here, so
        // its rows survive upgrades.
        database.execSQL("DROP TABLE IF EXISTS AcademyList");
        database.execSQL("CREATE TABLE IF NOT EXISTS [AcademyList]( [sign] BLOB,  [personid] TEXT,  [FaceStatus] TEXT,  [FingerStatus] TEXT,  [SignStatus] TEXT  ); ");
        database.execSQL("DROP TABLE IF EXISTS ELECTIONQUESTION");
        database.execSQL("CREATE TABLE IF NOT EXISTS [ELECTIONQUESTION]( [title] TEXT ,  [userCanSee] BOOLEAN ,  [nameSave] BOOLEAN ,  [finished] BOOLEAN ,  [LOA] TEXT  ); ");
        database.execSQL("DROP TABLE IF EXISTS ELECTIONANSWER");
        database.execSQL("CREATE TABLE IF NOT EXISTS [ELECTIONANSWER]( [title] TEXT ,  [questionId] TEXT );");
        database.execSQL("DROP TABLE IF EXISTS ELECTIONVOTE");
        database.execSQL("CREATE TABLE IF NOT EXISTS [ELECTIONVOTE]( [date] TEXT ,  [questionId] TEXT ,  [answerId] TEXT ,  [personId] TEXT );");
        database.execSQL("DROP TABLE IF EXISTS IMAGE");
        database.execSQL("CREATE TABLE IF NOT EXISTS [IMAGE](\n [File] BLOB, \n [Name] TEXT );");
        database.execSQL("DROP TABLE IF EXISTS CER");
        database.execSQL("CREATE TABLE IF NOT EXISTS [CER]( [cerfile] BLOB ,  [name] TEXT );");
        database.execSQL("DROP TABLE IF EXISTS Liveness");
        database.execSQL("CREATE TABLE IF NOT EXISTS [Liveness]( [counter] INTEGER ,  [reset] INTEGER );");
        // Without this insert, Liveness would stay empty after the drop and recreate above.
        database.execSQL("INSERT INTO Liveness (counter,reset) VALUES( 0,0 );");
    }
}
