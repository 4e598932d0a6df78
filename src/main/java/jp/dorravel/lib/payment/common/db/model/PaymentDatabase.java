/*
 * Opens the SQLite file through OrmLite and keeps one helper for the current application context.
 * get compares the stored helper's context with the caller's application context and builds a new
 * helper when they differ, so models given the same application share one instance. synchronized
 * stops two threads from each building a helper. onUpgrade runs the same steps as onCreate, so a
 * version change only adds the tables that are missing.
 */
package jp.dorravel.lib.payment.common.db.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.entity.PaymentStepLog;

/**
 * The payment log database (purchase states and step messages), one per application.
 */
class PaymentDatabase extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "payment_log.db";
    private static final int DATABASE_VERSION = 1;
    private static PaymentDatabase sInstance;

    private final Context mApplication;

    private PaymentDatabase(Context application) {
        super(application, DATABASE_NAME, null, DATABASE_VERSION);
        mApplication = application;
    }

    static synchronized PaymentDatabase get(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mApplication != application) {
            sInstance = new PaymentDatabase(application);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, PaymentState.class);
            TableUtils.createTableIfNotExists(connectionSource, PaymentStepLog.class);
        } catch (SQLException e) {
            // onCreate cannot throw SQLException, so a failure to create a table is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        onCreate(database, connectionSource);
    }
}
