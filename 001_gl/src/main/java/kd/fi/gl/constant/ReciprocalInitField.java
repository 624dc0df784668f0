package kd.fi.gl.constant;

/**
 * Field names of the gl_initacccurrent entity (reciprocal opening detail). The shared names and
 * the id_ helper come from GLField.
 */
public class ReciprocalInitField extends GLField {
}
