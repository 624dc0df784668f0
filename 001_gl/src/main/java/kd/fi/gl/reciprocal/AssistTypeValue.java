package kd.fi.gl.reciprocal;

/**
 * One dimension of an assist group: the entity its value comes from, the value id, the type's
 * name and, once looked up, the value's name.
 */
public class AssistTypeValue {

    private String assEntity;

    private Long assval;

    private String asstypeName;

    private String assvalName;

    public AssistTypeValue(String assEntity, Long assval, String asstypeName) {
        this.assEntity = assEntity;
        this.assval = assval;
        this.asstypeName = asstypeName;
    }

    public String getAssEntity() {
        return assEntity;
    }

    public Long getAssval() {
        return assval;
    }

    public String getAssvalName() {
        return assvalName;
    }

    /**
     * This is the only field with a setter; the others are set only by the constructor.
     */
    public void setAssvalName(String assvalName) {
        this.assvalName = assvalName;
    }

    /**
     * Display text "type:value name", e.g. "客户:北京分公司".
     */
    @Override
    public String toString() {
        // Until assvalName is set, this shows as "type:null".
        return asstypeName + ":" + assvalName;
    }
}
