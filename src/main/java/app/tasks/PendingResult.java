/*
 * Abstract holder for one Result, given at construction and replaceable through setResult.
 */
package app.tasks;

public abstract class PendingResult {
    private Result result;

    public PendingResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
