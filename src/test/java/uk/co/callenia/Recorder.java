package uk.co.callenia;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import com.milador.live.driver.engine.protocol.ape.IApeStateMachine;

/**
 * Records the calls made on a listener interface: each method's name and first argument.
 */
public class Recorder implements InvocationHandler
{
	public final Vector<String> names = new Vector<String>();
	private final Vector<Object> _args = new Vector<Object>();

	@SuppressWarnings("unchecked")
	public <T> T as(Class<T> aType)
	{
		return (T)Proxy.newProxyInstance(aType.getClassLoader(), new Class<?>[] {aType}, this);
	}

	@Override
	public synchronized Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Exception
	{
		if (aMethod.getDeclaringClass() == Object.class)
		{
			return aMethod.invoke(this, aArgs);
		}
		names.add(aMethod.getName());
		_args.add(aArgs == null ? null : aArgs[0]);
		return aMethod.getReturnType() == IApeStateMachine.EMessageResponse.class ? IApeStateMachine.EMessageResponse.DoNothing : null;
	}

	/** The first argument of the last call of that name, or null if there was none. */
	public synchronized Object arg(String aName)
	{
		int i = names.lastIndexOf(aName);
		return i < 0 ? null : _args.get(i);
	}
}
