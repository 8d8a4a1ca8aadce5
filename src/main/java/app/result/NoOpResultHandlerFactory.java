/*
 * Supplies a handler chain that does nothing. The provider returns a new NoOpResultHandler for any
 * activity, and every callback on that handler is empty. As a result, start opens no screen and no
 * listener is ever stored or called.
 */
package app.result;

import android.app.Activity;
import android.content.Intent;

public class NoOpResultHandlerFactory implements ResultHandlerFactory {

    @Override
    public ResultHandlerProvider createProvider() {
        return new NoOpResultHandlerProvider();
    }

    public static class NoOpResultHandlerProvider implements ResultHandlerProvider {

        @Override
        public ActivityResultHandler createHandler(Activity activity) {
            return new NoOpResultHandler();
        }
    }

    public static class NoOpResultHandler implements ActivityResultHandler {
        @Override
        public void start() {
        }


        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onResume() {

        }

        @Override
        public void setResultListener(ResultListener listener) {

        }

        @Override
        public void release() {

        }
    }
}
