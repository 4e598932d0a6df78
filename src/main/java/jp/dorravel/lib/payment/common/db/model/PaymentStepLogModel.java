/*
 * Appends step messages through the DAO of the shared PaymentDatabase helper, which it looks up
 * again on every insert.
 */
package jp.dorravel.lib.payment.common.db.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.common.db.entity.PaymentStepLog;

/**
 * The stored step messages of payment tasks. A database failure is logged, not thrown.
 */
public class PaymentStepLogModel {

    private final Context mContext;

    public PaymentStepLogModel(Context context) {
        mContext = context;
    }

    public void insert(PaymentStepLog log) {
        try {
            Dao<PaymentStepLog, Long> dao = PaymentDatabase.get(mContext).getDao(PaymentStepLog.class);
            // create always inserts a new row, and OrmLite then writes the generated id back into
            // the log object.
            dao.create(log);
        } catch (SQLException e) {
            PurchaseLog.loge("[payment_step_log_model] insert failed: %s", e);
        }
    }
}
