package ralvalio.ssleep;

import java.util.TimerTask;

/**
 * Fires when a program has run its length: logs the session as MainActivity.stopSession does,
 * then stops the service. Both show toasts, so the work is posted on the service's handler.
 */
class ReportTimerTask extends TimerTask {
    final ForegroundService service;
    final String startDate;
    final String label;
    final int minutes;

    ReportTimerTask(ForegroundService service, String startDate, String label, int minutes) {
        this.service = service;
        this.startDate = startDate;
        this.label = label;
        this.minutes = minutes;
    }

    @Override
    public void run() {
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                int frequency = (int) (service.baseFrequency * 100);
                service.writeFile(service.getResources().getString(R.string.NOTES),
                        startDate + "," + label + "," + minutes + "," + frequency);
                service.stopAll();
            }
        });
    }
}
