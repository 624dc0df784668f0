// Stand-in for the platform extension's source kinds of a flex (assist) value filter.
package kd.bos.ext.fi.gl.flexplugin;

public enum SourceType {
    bill
}
