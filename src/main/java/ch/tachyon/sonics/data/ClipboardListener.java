/*
 * Callback for any change in the AudioClipboard's content, detected flavor or system-clipboard
 * usage.
 */
package ch.tachyon.sonics.data;

public interface ClipboardListener 
{
    void clipboardChanged(AudioClipboard clipboard);
}
