package pelmelix.movemodule;

/**
 * Progress of HiddenzoneService's moves, posted on the event bus as the data of an
 * EventMessage.EventPayload.
 */
public class MoveProgressEvent {

    public enum MoveEventType {
        Start,
        Update,
        End
    }

    public static class MoveProgressInfo {
        public MoveEventType eventType;
        public int totalCount;
        public int completeCount;
        public String sourcePath;

        public MoveProgressInfo(MoveEventType eventType, int totalCount, int completeCount, String sourcePath) {
            this.eventType = eventType;
            this.totalCount = totalCount;
            this.completeCount = completeCount;
            this.sourcePath = sourcePath;
        }
    }
}
