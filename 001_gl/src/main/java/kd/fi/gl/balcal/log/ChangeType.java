package kd.fi.gl.balcal.log;

/**
 * How a balance row was changed.
 */
public enum ChangeType {
    /**
     * BalTransLogger stores this name as text, so renaming it changes logged data.
     */
    delete
}
