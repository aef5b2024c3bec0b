package tech.talvatec.iot.esptouch;

public interface IEsptouchListener {
    // Called for each device that answers, on the task's thread.
    void onEsptouchResultAdded(IEsptouchResult result);
}
