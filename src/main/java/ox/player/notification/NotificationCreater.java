package ox.player.notification;

/**
 * What the playing notification does: whether it shows, and which activity a tap opens.
 */
public class NotificationCreater {
    private final String targetClass;
    private final boolean createSystemNotification;

    private NotificationCreater(Builder builder) {
        targetClass = builder.targetClass;
        createSystemNotification = builder.createSystemNotification;
    }

    public String getTargetClass() {
        return targetClass;
    }

    public boolean isCreateSystemNotification() {
        return createSystemNotification;
    }

    public static class Builder {
        private String targetClass;
        private boolean createSystemNotification;

        public Builder setTargetClass(String targetClass) {
            this.targetClass = targetClass;
            return this;
        }

        public Builder setCreateSystemNotification(boolean createSystemNotification) {
            this.createSystemNotification = createSystemNotification;
            return this;
        }

        public NotificationCreater build() {
            return new NotificationCreater(this);
        }
    }
}
