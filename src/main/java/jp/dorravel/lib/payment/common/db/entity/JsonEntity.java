package jp.dorravel.lib.payment.common.db.entity;

import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * Base of the stored records: a generated id and a creation time, and a representative column
 * whose value identifies a record (the models update the row that has the same value). Only
 * fields marked @Expose go into the JSON.
 */
public abstract class JsonEntity {

    public static final String KEY_ID = "id";
    public static final String KEY_CREATED_AT = "created_at";

    @DatabaseField(columnName = KEY_ID, generatedId = true)
    private long id;

    @DatabaseField(columnName = KEY_CREATED_AT)
    @Expose
    private Date createdAt;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Column name of the representative value.
     */
    public abstract String getRepresentativeKey();

    public abstract Object getRepresentativeValue();

    public static GsonBuilder createGsonBuilder() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
    }
}
