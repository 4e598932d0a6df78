package jp.dorravel.lib.payment.common.db.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;

/**
 * The stored purchase states. A database failure is logged, not thrown, so the audit log never
 * stops a purchase.
 */
public class PaymentStateModel {

    private final Context mContext;

    public PaymentStateModel(Context context) {
        mContext = context;
    }

    private Dao<PaymentState, Long> dao() throws SQLException {
        return PaymentDatabase.get(mContext).getDao(PaymentState.class);
    }

    /**
     * Updates the record with the same representative value (the order id), keeping its creation
     * time; otherwise, or when the value is null, inserts a new one.
     */
    public void insertOrUpdate(PaymentState state) {
        try {
            Dao<PaymentState, Long> dao = dao();
            Object value = state.getRepresentativeValue();
            PaymentState stored = value == null ? null
                    : dao.queryBuilder().where().eq(state.getRepresentativeKey(), value).queryForFirst();
            if (stored == null) {
                dao.create(state);
            } else {
                state.setId(stored.getId());
                state.setCreatedAt(stored.getCreatedAt());
                dao.update(state);
            }
        } catch (SQLException e) {
            PurchaseLog.loge("[payment_state_model] insertOrUpdate failed: %s", e);
        }
    }

    public List<PaymentState> all() {
        try {
            return dao().queryForAll();
        } catch (SQLException e) {
            PurchaseLog.loge("[payment_state_model] all failed: %s", e);
            return new ArrayList<>();
        }
    }
}
