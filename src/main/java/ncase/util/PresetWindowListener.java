package ncase.util;

/** Told when the preset windows (NCaseUI) change. */
public interface PresetWindowListener
{
    void presetWindowUpdate();
}
