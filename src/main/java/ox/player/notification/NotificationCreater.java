/*
 * Settings for the playback notification, filled through Builder, whose setters write into the one
 * instance that build returns. MusicManager shows a notification on each start only when
 * createSystemNotification is true, and a tap opens targetClass as an activity class name.
 */
package ox.player.notification;

public class NotificationCreater {
    private String targetClass;
    private boolean createSystemNotification;

    public String getTargetClass() {
        return targetClass;
    }

    public boolean isCreateSystemNotification() {
        return createSystemNotification;
    }

    public static class Builder {
        private final NotificationCreater creater = new NotificationCreater();

        public Builder setTargetClass(String targetClass) {
            creater.targetClass = targetClass;
            return this;
        }

        public Builder setCreateSystemNotification(boolean createSystemNotification) {
            creater.createSystemNotification = createSystemNotification;
            return this;
        }

        public NotificationCreater build() {
            return creater;
        }
    }
}
