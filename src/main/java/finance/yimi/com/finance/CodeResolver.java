package finance.yimi.com.finance;

public abstract interface CodeResolver {
	public abstract int resolve(String bindInfo);
}
