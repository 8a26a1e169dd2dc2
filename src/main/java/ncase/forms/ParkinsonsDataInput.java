package ncase.forms;

/**
 * Owner of ParkinsonsDataInputActionListener; no form is built.
 */
public class ParkinsonsDataInput
{
}
