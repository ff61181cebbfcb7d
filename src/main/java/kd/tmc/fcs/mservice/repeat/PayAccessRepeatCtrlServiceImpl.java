/*
 * The pay-access repeat-control service; the subscription service logs under its name.
 */
package kd.tmc.fcs.mservice.repeat;

public class PayAccessRepeatCtrlServiceImpl {
}
