/*
 * Declares four lifecycle callbacks: create, destroy, pause and resume.
 */
package uikit.component.base;

public interface ILifeCycle {

  void onCreate();
  void onDestroy();
  void onPause();
  void onResume();

}
