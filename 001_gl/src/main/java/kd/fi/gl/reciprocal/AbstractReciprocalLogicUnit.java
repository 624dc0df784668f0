package kd.fi.gl.reciprocal;

/**
 * One step of a write-off task, working on the task's context.
 */
public abstract class AbstractReciprocalLogicUnit {

    protected ReciprocalContext context;

    /** Runs this step on the given context. */
    public void run(ReciprocalContext context) {
        // A second run replaces the kept context, and execute sees only the latest one.
        this.context = context;
        execute();
    }

    protected abstract void execute();
}
