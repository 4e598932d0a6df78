package jp.dorravel.lib.payment.common.db.entity;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * One step message of a payment task, with its level. Every message is its own record, so the
 * representative key is the id.
 */
@DatabaseTable
public class PaymentStepLog extends JsonEntity {

    public static final String KEY_MESSAGE = "message";
    public static final String KEY_LEVEL = "level";

    @DatabaseField(columnName = KEY_MESSAGE)
    @Expose
    private String message;

    @DatabaseField(columnName = KEY_LEVEL)
    @Expose
    private int level;

    @Override
    public String getRepresentativeKey() {
        return KEY_ID;
    }

    @Override
    public Object getRepresentativeValue() {
        return getId();
    }

    public static PaymentStepLog create(String message, int level) {
        PaymentStepLog log = new PaymentStepLog();
        log.message = message;
        log.level = level;
        log.setCreatedAt(new Date());
        return log;
    }
}
