// Stand-in for the platform extension's kinds of background tasks (each has its own pool).
package kd.bos.ext.fi.thread;

public enum TaskType {
    GL_ACCOUNT_CURRENT_END_INIT_DETAIL,
    GL_ACCCURRENT_SIMULATE_WRITEOFF
}
