// Stand-in for the platform's base-data entity type (adds the name property).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return getProperty("name") != null ? "name" : "number";
    }
}
