package kd.fi.gl.tools;

/**
 * Finds the assist combinations (t_gl_assist rows) to merge and records them, through
 * ReplaceRecordDAO, as (remove id, replace id) pairs for AssistDuplicateRepairTool.work.
 * Contract: each remove id once, no replace id that is also a remove id, and both ids of a pair
 * with the same value.
 */
@FunctionalInterface
public interface IAssistIdFinder {

    /**
     * Implementations record through ReplaceRecordDAO.insert, which refuses self pairs and chains
     * before writing.
     */
    void prepareReplaceAssistIds();
}
