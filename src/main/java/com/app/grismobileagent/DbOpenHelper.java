/*
 * Creates the app's local SQLite schema the first time a database file is opened, and lets callers
 * choose which file a helper opens. The two-argument constructor opens a name given directly. The
 * one-argument constructor opens whatever name setCurrentDbName last stored, so the setter must
 * run before the helper is built for it to take effect. onCreate builds every table, then the
 * indexes, then two seed rows, in one pass. onUpgrade leaves an existing file's schema as it was.
 */
package com.app.grismobileagent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper {

    /**
     * Read only by the one-argument constructor. Because it is static, a change applies to every
     * helper built afterwards in the process, while helpers already built keep the name they
     * received.
     */
    private static String CURRENT_DB_NAME="gris";
    /**
     * Fixed name reported by getDefaultDbName. setCurrentDbName never touches it, so after
     * setCurrentDbName("x") the default is still "gris".
     */
    private static final String DB_NAME = "gris";
    /**
     * Stores the given string without any check. Nothing happens until a helper is next
     * constructed with the one-argument constructor.
     */
    public static void setCurrentDbName(String dbname){

        CURRENT_DB_NAME=dbname;
    }
    /**
     * SQLiteOpenHelper stores this in the file's user_version. A fresh file gets onCreate and is
     * then stamped 3, while a file stamped lower than 3 gets onUpgrade instead.
     */
    private static final int DB_VERSION = 3;
    /**
     * Ignores CURRENT_DB_NAME entirely. The null factory means queries return the default cursor
     * type.
     */
    public DbOpenHelper(Context context, String name) {
        super(context, name, null, DB_VERSION);
    }
    public DbOpenHelper(Context context) {

        // CURRENT_DB_NAME is read here, at construction time, not when the database is later
        // opened.
        super(context, CURRENT_DB_NAME, null, DB_VERSION);
    }
    /**
     * Shared scratch buffer for the statement being built. onCreate resets it to an empty string
     * before each statement, and after onCreate returns it still holds the last statement's text.
     */
    String Sql;

    /**
     * SQLiteOpenHelper calls this only for a file with no schema, and runs it inside a
     * transaction. If any execSQL throws, nothing is kept, the version is not stamped, and the
     * whole script runs again on the next open. SQLite maps declared types by affinity: nchar to
     * TEXT, float to REAL, and int, smallint and tinyint to INTEGER. Declared lengths such as
     * nchar(15) are not enforced.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {


        Sql = "";
        Sql=Sql+"CREATE TABLE name ( countid int,group_number nchar(15),group_name	 nchar(70),group_parent nchar(15),isdel smallint) ";
        db.execSQL(Sql);


        Sql="";
        // Each fragment begins with a space, tab or comma, so joining the fragments keeps tokens
        // apart. A new column line needs the same leading separator, or it fuses with the previous
        // column's type.
        Sql=Sql+"CREATE TABLE name2 (       ";
        Sql=Sql+"  id            int       ";
        Sql=Sql+" ,tcod            nchar(15)       ";
        Sql=Sql+" ,group_number    nchar(15)  ";
        Sql=Sql+" ,tovar_name      nchar(70) ";
        Sql=Sql+" ,tovar_cena1     float     ";
        Sql=Sql+" ,tovar_cena2     float     ";
        Sql=Sql+" ,tovar_cena3     float     ";
        Sql=Sql+" ,tovar_cena4     float     ";
        Sql=Sql+" ,tovar_cena5     float     ";
        Sql=Sql+" ,tovar_cena6     float     ";
        Sql=Sql+" ,tovar_cena7     float     ";
        Sql=Sql+" ,tovar_cena8     float     ";
        Sql=Sql+" ,tovar_cena9     float     ";
        Sql=Sql+" ,tovar_cena10     float     ";
        Sql=Sql+" ,tovar_cena11     float     ";
        Sql=Sql+" ,tovar_cena12     float     ";
        Sql=Sql+" ,tovar_cena13     float     ";
        Sql=Sql+" ,tovar_cena14     float     ";
        Sql=Sql+" ,tovar_cena15     float     ";
        Sql=Sql+" ,tovar_cena16     float     ";
        Sql=Sql+" ,tovar_cena17     float     ";
        Sql=Sql+" ,tovar_cena18     float     ";
        Sql=Sql+" ,tovar_cena19     float     ";
        Sql=Sql+" ,tovar_cena20     float     ";
        Sql=Sql+" ,tovar_cena21     float     ";
        Sql=Sql+" ,tovar_cena22     float     ";
        Sql=Sql+" ,tovar_cena23     float     ";
        Sql=Sql+" ,tovar_cena24     float     ";
        Sql=Sql+" ,tovar_cena25     float     ";
        Sql=Sql+" ,tovar_cena26     float     ";
        Sql=Sql+" ,tovar_cena27     float     ";
        Sql=Sql+" ,tovar_cena28     float     ";
        Sql=Sql+" ,tovar_cena29     float     ";
        Sql=Sql+" ,tovar_cena30     float     ";
        Sql=Sql+" ,tovar_ost       float     ";
        Sql=Sql+" ,tovar_klient_ost       float     ";
        Sql=Sql+" ,tovar_klient_ost_last       float ";
        Sql=Sql+" ,isdel           smallint   ";
        Sql=Sql+" ,tovar_sklad     int       ";
        Sql=Sql+" ,tovar_kolnal    float     ";
        Sql=Sql+" ,tovar_kolbeznal float     ";
        Sql=Sql+" ,tovar_ves       nchar(10)  ";
        Sql=Sql+" ,tovar_selectves nchar(10)  ";
        Sql=Sql+" ,tovar_massa     float     ";
        Sql=Sql+" ,tovar_sert      tinyint   ";
        Sql=Sql+" ,prior      tinyint   ";
        Sql=Sql+" ,tovar_skidka    float     ";
        Sql=Sql+" ,tovar_cenaprod  float     ";
        Sql=Sql+" ,tovar_vip  tinyint     ";
        Sql=Sql+" ,cenaedit  tinyint     ";
        Sql=Sql+" ,brand_id		nchar(15)  ";
        Sql=Sql+" ,tovar_ean		nchar(13)  ";
        Sql=Sql+" ,morefield		tinyint  ";
        Sql=Sql+" ,morefield2 nchar(100)  ";
        Sql=Sql+" ,textfild       nchar(150)  ";
        Sql=Sql+" ,tovar_pack      float     ";
        Sql=Sql+" ,tovar_box       float     ";
        // id is declared int rather than INTEGER, so this key is an ordinary unique key and not
        // SQLite's rowid. SQLite generates no value for it.
        Sql=Sql+",PRIMARY KEY (id)";
        Sql=Sql+" )    ";
        db.execSQL(Sql);

        Sql="";
        // This table declares no primary key, so rows with the same countid are all accepted.
        Sql=Sql+" CREATE TABLE brand_names (";
        Sql=Sql+"  countid        nchar(15)  ";
        Sql=Sql+" ,brand_name nchar(150)         ";
        Sql=Sql+"          )";
        db.execSQL(Sql);

        Sql="";
        Sql=Sql+"CREATE TABLE skidka (       ";
        Sql=Sql+"  id            int       ";
        Sql=Sql+" ,tovar_tcod            nchar(15)       ";
        Sql=Sql+" ,group_number    nchar(15)  ";
        Sql=Sql+" ,klient_countid    nchar(15)  ";
        Sql=Sql+" ,tovar_cena      float ";
        Sql=Sql+" ,tovar_percent      float ";
        Sql=Sql+" ,isdel           smallint   ";
        Sql=Sql+" ,tovar_prior     int       ";
        Sql=Sql+",PRIMARY KEY (id)";
        Sql=Sql+" )    ";
        db.execSQL(Sql);

        Sql="";
        Sql=Sql+"CREATE TABLE klient ( ";
        Sql=Sql+"  id     int       ";
        Sql=Sql+" ,countid     nchar(15)       ";
        Sql=Sql+" ,klient_name nchar(70) ";
        Sql=Sql+" ,klient_saldo float    ";
        Sql=Sql+" ,klient_limit float    ";
        Sql=Sql+" ,klient_cena int       ";
        Sql=Sql+" ,dark int       ";
        Sql=Sql+" ,klient_lock tinyint       ";
        Sql=Sql+" ,hardlock tinyint       ";
        Sql=Sql+" ,d1 tinyint         ";
        Sql=Sql+" ,d2 tinyint         ";
        Sql=Sql+" ,d3 tinyint         ";
        Sql=Sql+" ,d4 tinyint         ";
        Sql=Sql+" ,d5 tinyint         ";
        Sql=Sql+" ,d6 tinyint         ";
        Sql=Sql+" ,d7 tinyint         ";
        Sql=Sql+" ,isdel tinyint         ";
        Sql=Sql+",PRIMARY KEY (id)";
        Sql=Sql+" )    ";
        db.execSQL(Sql);

        Sql="";
        // No key is declared here, so duplicate countid values are accepted.
        Sql=Sql+"CREATE TABLE klient_group ( ";
        Sql=Sql+"  countid     int       ";
        Sql=Sql+" ,group_name nchar(50) ";
        Sql=Sql+" ,isdel tinyint         ";
        Sql=Sql+" )    ";
        db.execSQL(Sql);

        Sql="";
        Sql=Sql+"CREATE TABLE dvijenie ( ";
        Sql=Sql+"  id     int       ";
        Sql=Sql+" ,klientid nchar(15)       ";
        Sql=Sql+" ,ndoc     nchar(50) ";
        Sql=Sql+" ,doc_date datetime  ";
        Sql=Sql+" ,doc_tip  nchar(15) ";
        Sql=Sql+" ,prim     nchar(120)";
        Sql=Sql+" ,debet    float     ";
        Sql=Sql+" ,kredit   float     ";
        Sql=Sql+" ,saldo    float     ";
        Sql=Sql+" ,isdel    tinyint   ";
        Sql=Sql+",PRIMARY KEY (id)";
        Sql=Sql+" ) ";
        db.execSQL(Sql);

        Sql="";
        // No key is declared here either, so uniqueness of a row depends entirely on what callers
        // insert.
        Sql=Sql+"CREATE TABLE spr_dopinfo ( ";
        Sql=Sql+"  spr_id      int           ";
        Sql=Sql+" ,countid     nchar(15)           ";
        Sql=Sql+" ,param_id    int           ";
        Sql=Sql+" ,param_name  nchar(50)     ";
        Sql=Sql+" ,param_value nchar (150)   ";
        Sql=Sql+" ,is_visible  tinyint       ";
        Sql=Sql+" ,isdel tinyint             ";
        Sql=Sql+" )    ";
        db.execSQL(Sql);

        Sql="";
        Sql=Sql+"CREATE TABLE spr_klienttovar ( ";
        Sql=Sql+"  id     int       ";
        Sql=Sql+" ,klientid    nchar(15)           ";
        Sql=Sql+" ,tcod        nchar(15)           ";
        Sql=Sql+" ,isdel   tinyint           ";
        Sql=Sql+",PRIMARY KEY (id)";
        Sql=Sql+" )    ";
        db.execSQL(Sql);

        Sql="";
        // Declares no primary key. countid is a plain int column, so nothing in the schema keeps
        // its values distinct.
        Sql=Sql+" CREATE TABLE zayavka_telo (";
        Sql=Sql+"  countid        int 	";
        Sql=Sql+"	,telo_tcod		nchar(15)         ";
        Sql=Sql+"	,telo_group		nchar(15)         ";
        Sql=Sql+"	,telo_name		nchar(15)         ";
        Sql=Sql+" ,telo_kolnal	float ";
        Sql=Sql+" ,telo_cena		float   ";
        Sql=Sql+"	,telo_kolbeznal float";
        Sql=Sql+" ,telo_shap_id   int    ";
        Sql=Sql+"	,telo_ves		nchar(4)";
        Sql=Sql+"	,telo_sert		tinyint";
        Sql=Sql+"	,telo_skidka	float";
        Sql=Sql+"		        )";
        db.execSQL(Sql);

        Sql="";
        Sql=Sql+" CREATE TABLE anketa_telo (";
        Sql=Sql+"  countid        int 	";
        Sql=Sql+"	,param_id	nchar(15)         ";
        Sql=Sql+"	,param_value	nchar(150)         ";
        Sql=Sql+"		        )";
        db.execSQL(Sql);

        Sql="";
        Sql=Sql+" CREATE TABLE anketa_params (";
        Sql=Sql+"  countid        nchar(15) 	";
        Sql=Sql+"	,klientid		nchar(15)         ";
        Sql=Sql+"	,param_name		nchar(150)         ";
        Sql=Sql+"	,param_defvalue	nchar(150)         ";
        Sql=Sql+" ,param_type		nchar(1)   ";
        Sql=Sql+"		        )";
        db.execSQL(Sql);

        Sql="";
        Sql=Sql+" CREATE TABLE anketa_values (";
        Sql=Sql+"  countid        nchar(15) 	";
        Sql=Sql+" ,value_id       nchar(15) 	";
        Sql=Sql+"	,param_value	nchar(150)         ";
        Sql=Sql+"		        )";
        db.execSQL(Sql);

        Sql="";
        Sql=Sql+" CREATE TABLE nshap ( ";
        Sql=Sql+" countid		int           ";
        Sql=Sql+" ,doc_del		tinyint          ";
        Sql=Sql+" ,doc_tipdoc		int";
        Sql=Sql+" ,doc_sended		smallint";
        Sql=Sql+" ,doc_date		datetime";
        Sql=Sql+" ,doc_kklient	nchar(15)";
        Sql=Sql+" ,doc_prim		nchar(125)";
        Sql=Sql+" ,summa_nal		float";
        Sql=Sql+" ,summa_beznal	float";
        Sql=Sql+" ,doc_ves		float";
        Sql=Sql+" ,doc_klient		nchar(70)";
        Sql=Sql+" ,doc_klient_dark		int";
        Sql=Sql+" ,doc_typecena	int";
        Sql=Sql+" ,doc_tipdocname nchar(3)";
        Sql=Sql+" ,doc_vidop  tinyint";
        Sql=Sql+" ,doc_isnalog	tinyint";
        Sql=Sql+" ,doc_work	tinyint ";
        Sql=Sql+" ,doc_work_status		nchar(125)";
        Sql=Sql+" ,doc_otsr		int";
        Sql=Sql+" ,countid_ost		int           ";
        Sql=Sql+" ,countid_anketa		int           ";
        Sql=Sql+" ,ndoc     nchar(50) ";
        Sql=Sql+" ,marsh nchar(15)";
        Sql=Sql+" ,morefield tinyint";
        Sql=Sql+" ,morefield2 nchar(100)";
        Sql=Sql+" )";
        db.execSQL(Sql);

        Sql="";
        Sql=Sql+" CREATE TABLE zayavka_telo_work (";
        Sql=Sql+"  countid        int 	";
        Sql=Sql+"	,telo_tcod		nchar(15)         ";
        Sql=Sql+" ,telo_kolnal	float ";
        Sql=Sql+" ,telo_cena		float   ";
        Sql=Sql+"		        )";
        db.execSQL(Sql);

        Sql="";
        // Has only a date and a text column and no key, so identical messages can be stored more
        // than once.
        Sql=Sql+" CREATE TABLE messages (";
        Sql=Sql+"  date        datetime 	";
        Sql=Sql+"	,text		nchar(255)         ";
        Sql=Sql+"		        )";
        db.execSQL(Sql);

        Sql="";
        // Holds one row per named setting. The value sits in whichever of the three typed columns
        // the writer fills.
        Sql=Sql+" CREATE TABLE gs_const ( ";
        Sql=Sql+" constname		nchar(25)";
        Sql=Sql+" ,valuefloat		float";
        Sql=Sql+" ,valuechar		nchar(255)";
        Sql=Sql+" ,valuedate		datetime";
        Sql=Sql+" )";
        db.execSQL(Sql);

        Sql="";
        // Created empty. onCreate inserts no row here, so the first read finds no count.
        Sql=Sql+" CREATE TABLE autoinc (";
        Sql=Sql+" 	countid int	";
        Sql=Sql+"         )";
        db.execSQL(Sql);


        Sql="";
        Sql=Sql+" CREATE TABLE agent ( ";
        Sql=Sql+" id int";
        Sql=Sql+" ,countid nchar(15)";
        Sql=Sql+" ,agent_name		nchar(50)";
        Sql=Sql+" ,marsh nchar(15)";
        Sql=Sql+" ,isdel		    tinyint";
        Sql=Sql+",PRIMARY KEY (id)";
        Sql=Sql+" )";
        db.execSQL(Sql);

        Sql="";
        Sql=Sql+" CREATE TABLE dblist ( ";
        Sql=Sql+" countid int";
        Sql=Sql+" ,base_name		nchar(50)";
        Sql=Sql+" ,base_id		    tinyint";
        // As with the int id keys above, countid here is an ordinary key and not filled in by
        // SQLite.
        Sql=Sql+",PRIMARY KEY (countid)";
        Sql=Sql+" )";
        db.execSQL(Sql);
        Sql="";
        // Seeds the single initial row, setting only base_name and base_id 1.
        Sql=Sql+" INSERT INTO dblist (base_name,base_id) VALUES ( ";
        Sql=Sql+" 'Основная'";
        Sql=Sql+" ,1";
        Sql=Sql+" )";
        db.execSQL(Sql);

        Sql="";
        // lat, lon and speed are declared nchar, so SQLite gives them TEXT affinity and compares
        // them as text rather than as numbers.
        Sql=Sql+" CREATE TABLE coords ( ";
        Sql=Sql+" countid int";
        Sql=Sql+" ,lat		nchar(10)";
        Sql=Sql+" ,lon		nchar(10)";
        Sql=Sql+" ,speed  nchar(10)";
        Sql=Sql+",coords_date		datetime";
        Sql=Sql+" ,isdel		    tinyint";
        Sql=Sql+" )";
        db.execSQL(Sql);

        Sql="";
        Sql=Sql+" CREATE TABLE sklad (";
        Sql=Sql+"  countid        int 	";
        Sql=Sql+"	,sklad_id	int         ";
        Sql=Sql+"	,sklad_name	nchar(150)         ";
        Sql=Sql+"		        )";
        db.execSQL(Sql);
        Sql="";
        Sql=Sql+"CREATE TABLE cenaname ( countid int,cena_name	 nchar(70)) ";
        db.execSQL(Sql);

        Sql="";
        // Same coordinate columns as coords, plus a text note and a timestamp. It has no isdel
        // column.
        Sql=Sql+" CREATE TABLE info_table ( ";
        Sql=Sql+" countid int";
        Sql=Sql+" ,lat		nchar(10)";
        Sql=Sql+" ,lon		nchar(10)";
        Sql=Sql+" ,info_text  nchar(100)";
        Sql=Sql+",info_date		datetime";
        Sql=Sql+" )";
        db.execSQL(Sql);



        // Builds indexes on the lookup columns of name2 and skidka. These statements must come
        // after both CREATE TABLE statements because an index needs its table to exist. SQLite
        // accepts the backticks as identifier quotes.
        db.execSQL("CREATE INDEX name2_tcod ON `name2` (tcod)");
        db.execSQL("CREATE INDEX name2_group_number ON `name2` (group_number)");
        db.execSQL("CREATE INDEX name2_prior ON `name2` (prior)");

        db.execSQL("CREATE INDEX skidka_tovar_tcod ON `skidka` (tovar_tcod)");
        db.execSQL("CREATE INDEX skidka_group_number ON `skidka` (group_number)");
        db.execSQL("CREATE INDEX skidka_klient_countid ON `skidka` (klient_countid)");



        Sql="";
        // Seeds a Version row in gs_const with only valuechar set, leaving valuefloat and
        // valuedate NULL. Because this runs only in onCreate, the row is written once per fresh
        // file and is not refreshed on later opens or upgrades.
        Sql=Sql+" INSERT INTO gs_const (constname,valuechar) VALUES ('Version','0.12.6.3')";
        db.execSQL(Sql);
    }

    /**
     * Returns the fixed constant, not the name most recently passed to setCurrentDbName.
     */
    public static String getDefaultDbName()
    {
        return DB_NAME;
    }

    /**
     * Runs when a file's stored version is below DB_VERSION. With an empty body the file keeps its
     * old tables and is still stamped with the new version, so tables or columns added to onCreate
     * appear only in newly created files.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No schema migration between versions
    }
}
