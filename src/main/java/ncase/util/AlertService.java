package ncase.util;

import java.awt.Component;

/** Shows progress and messages for a component (the root window implements it). */
public interface AlertService
{
    void setAlertPercent(Component view, String msg, int percent);

    void setAlertMessage(Component view, String msg);

    void alertDone(Component view);
}
