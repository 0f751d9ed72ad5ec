/*
 * Exposes makePayment to Lua; invoke forwards the Lua state to the loader's makePayment and
 * returns the count of values it leaves.
 */
package plugin.fortumo;

import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

/**
 * This actually brings payments user interface.
 *
 */
class MakePaymentFunction implements NamedJavaFunction
{
	final LuaLoader loader;

	MakePaymentFunction(LuaLoader loader)
	{
		this.loader = loader;
	}

	public String getName()
	{
		return "makePayment";
	}

	public int invoke(LuaState L)
	{
		return loader.makePayment(L);
	}
}
