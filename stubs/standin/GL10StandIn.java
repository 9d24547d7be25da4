// Stand-in for the phone's OpenGL ES driver: glGenTextures hands out distinct names; every other
// GL10 call draws nothing and returns zero.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class GL10StandIn implements InvocationHandler {
    private int nextName = 1;

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new GL10StandIn());
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("glGenTextures")) {
            int count = (Integer) args[0];
            int[] names = (int[]) args[1];
            int offset = (Integer) args[2];
            for (int i = 0; i < count; i++) names[offset + i] = nextName++;
            return null;
        }
        // Booleans come back false and object results null, where a real driver would report its
        // state.
        Class<?> type = method.getReturnType();
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == float.class) return 0f;
        return null;
    }
}
