/*
 * Two-method callback contract for reacting to a show request and a hide request.
 */
package app.fastscroll.callback;

public interface FastScrollerVisibilityListener {

    void show();
    void hide();

}
