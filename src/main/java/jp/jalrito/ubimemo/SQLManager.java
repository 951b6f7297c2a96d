/*
 * Keeps a list of open SQLCipher databases, each reached through an int handle that LoadSql
 * returns, and lets callers run statements and read query results one row at a time. Each entry
 * owns one database and at most one cursor. Prepare opens the cursor, Step moves it, the Get
 * methods read column 0 of the current row, and CloseDB or Term closes everything. Unknown handles
 * are ignored, and numeric results come back in one-element arrays.
 */
package jp.jalrito.ubimemo;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class SQLManager {

    /**
     * Holds one open database. step counts the Step calls since the last Prepare, so the first
     * call can use moveToFirst.
     */
    class SQLData{

        SQLiteDatabase db;

        Cursor cursor;
        String file_name;
        int id;
        int step;

    }
    List<SQLData> sql_list = new ArrayList<SQLData>();
    /**
     * Handles start at 1 and only increase, even across CloseDB and Term, so a closed handle is
     * never issued again.
     */
    int sql_count = 1;

    public void Term()
    {
        // ここで全部リリースする
        for(int i=0;i<sql_list.size();i++)
        {
            SQLData cell = sql_list.get(i);

            if(cell.cursor!=null)
            {
                cell.cursor.close();
            }
            cell.cursor = null;
            cell.db.close();
            cell.db = null;
            cell.file_name = null;
        }

        sql_list.clear();
    }

    /**
     * Opens or creates the encrypted file with the key and registers it. Loading the same file
     * twice gives two separate handles and two separate connections.
     */
    public int LoadSql(String _FileName, String _Key) {

        SQLData data = new SQLData();
        data.db = SQLiteDatabase.openOrCreateDatabase(_FileName,_Key,null);
        data.id = sql_count++;
        data.file_name = _FileName;

        sql_list.add(data);

        return data.id;
    }

    /**
     * A linear search that returns the first entry with that handle, or null. Each caller treats
     * null as a no-op or a default result.
     */
    protected SQLData SerachBuffer(int _id)
    {
        SQLData ret = null;
        //　データを見つける
        for(int i=0;i<sql_list.size();i++)
        {
            SQLData cell = sql_list.get(i);
            if(cell.id==_id)
            {
                ret = cell;
                break;
            }
        }

        return ret;

    }


    public void execSQL(int id,String _Cmd)
    {

        SQLData data = SerachBuffer(id);
        if(data!=null)
        {
            data.db.execSQL(_Cmd);
        }
    }

    public void Prepare(int id,String _Cmd)
    {

        SQLData data = SerachBuffer(id);
        if(data!=null)
        {
            if(data.cursor!=null)
            {
                data.cursor.close();
            }
            // Any earlier cursor is closed first, so each handle has at most one open query.
            // Resetting step makes the next Step start at the first row.
            data.cursor = data.db.rawQuery(_Cmd,null);
            data.step = 0;
        }
    }

    public int[] Step(int id){

        int[] ret =new int[1];

        SQLData data = SerachBuffer(id);
        if(data!=null)
        {
            boolean suc;
            // The result is 100 while a row is available, and 0 at the end or for an unknown
            // handle. Example: a two-row query gives 100, 100, then 0. Prepare must have run for
            // this handle, because the cursor is used without a null check.
            if(data.step==0)
            {
                 suc  = data.cursor.moveToFirst();
            }else
            {
                 suc = data.cursor.moveToNext();
            }

            data.step++;
            if(suc==true)
            {
                ret[0] = 100;
            }
        }

        return ret;
    }
    public int[] GetInt(int id) {

        int[] ret =new int[1];
        SQLData data = SerachBuffer(id);

        // Reads column 0 of the current row. With no entry or no cursor, the array keeps its 0.
        if(data!=null && data.cursor!=null)
        {
            ret[0] = data.cursor.getInt(0);
        }

        return  ret;

    }

    public float[] GetFloat(int id) {

        float[] ret =new float[]{0};

        SQLData data = SerachBuffer(id);

        if(data!=null && data.cursor!=null)
        {
            ret[0] = data.cursor.getFloat(0);
        }

        return  ret;

    }

    public String GetString(int id) {

        String ret = "";

        SQLData data = SerachBuffer(id);

        // For an unknown handle or no cursor, the result is an empty string rather than null.
        if(data!=null && data.cursor!=null)
        {
            ret = data.cursor.getString(0);
        }

        return  ret;

    }

    /**
     * Closes and drops one entry. Later calls with this handle find nothing and do nothing.
     */
    public void CloseDB(int id)
    {
        SQLData data = SerachBuffer(id);

        if(data!=null)
        {
            if(data.cursor!=null)
            {
                data.cursor.close();
            }
            data.cursor = null;
            data.db.close();
            data.db = null;
            data.file_name = null;

            sql_list.remove(data);

        }
    }
}
