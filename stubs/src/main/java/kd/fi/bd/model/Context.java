// Stand-in for the base-data module's export context passed to row-type converters (type only).
package kd.fi.bd.model;

public class Context {
}
