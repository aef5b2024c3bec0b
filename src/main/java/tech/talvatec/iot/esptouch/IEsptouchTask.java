package tech.talvatec.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setPackageBroadcast(boolean broadcast);

    void setEsptouchListener(IEsptouchListener listener);

    // Blocks until expectTaskResultCount devices answer, the time runs out or interrupt is called.
    // Without an answer the list holds one failed result.
    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
