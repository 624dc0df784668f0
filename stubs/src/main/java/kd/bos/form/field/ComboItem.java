// Stand-in for the platform's combo (drop-down) item: caption and value.
package kd.bos.form.field;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Unlike the platform's ComboItem, this stub has no constructor taking the caption and the value,
 * so both must be set afterwards.
 */
public class ComboItem implements Serializable {
    private LocaleString caption;
    private String value;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
