package me.wert.gravespro.model;

/**
 * Outcome of a death: a grave was created (possibly with a notice reason), creation failed and the
 * items were handled by an action, or creation was skipped without telling the player.
 */
public class GraveCreationResult {

    private final boolean created;
    private final boolean notifyPlayer;
    private final FailureItemAction failureItemAction;
    private final String failureReason;

    private GraveCreationResult(boolean created, boolean notifyPlayer, FailureItemAction failureItemAction, String failureReason) {
        this.created = created;
        this.notifyPlayer = notifyPlayer;
        this.failureItemAction = failureItemAction;
        this.failureReason = failureReason;
    }

    public static GraveCreationResult created() {
        return created(null);
    }

    public static GraveCreationResult created(String reason) {
        return new GraveCreationResult(true, true, null, reason);
    }

    public static GraveCreationResult failed(FailureItemAction action, String reason) {
        return new GraveCreationResult(false, true, action, reason);
    }

    public static GraveCreationResult skipped(String reason) {
        return new GraveCreationResult(false, false, null, reason);
    }

    public boolean isCreated() {
        return this.created;
    }

    public boolean shouldNotifyPlayer() {
        return this.notifyPlayer;
    }

    public FailureItemAction getFailureItemAction() {
        return this.failureItemAction;
    }

    public String getFailureReason() {
        return this.failureReason;
    }
}
