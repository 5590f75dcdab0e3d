package com.garvalor.utils;

import java.util.Vector;

/**
 * Checks a registration code against an IMEI with a postfix expression of
 * integers, the variables i (the position of an IMEI character), c (its
 * char value) and key (the result for the previous character, 0 at first),
 * and the operators ==, * and +.
 */
public class Registration 
{
	private String[] tokens;

	public Registration(String expression)
	{
		Vector parts = new Vector();
		int start = 0;
		while (start < expression.length())
		{
			int end = expression.indexOf(' ', start);
			if (end < 0)
				end = expression.length();
			if (end > start)
				parts.addElement(expression.substring(start, end));
			start = end + 1;
		}
		tokens = new String[parts.size()];
		parts.copyInto(tokens);
	}

	/**
	 * @return true if the code does not belong to the IMEI
	 */
	public boolean check(String imei, String code)
	{
		int key = 0;
		for (int i = 0; i < imei.length(); i++)
			key = evaluate(i, imei.charAt(i), key);
		return !code.equals(String.valueOf(key));
	}

	private int evaluate(int i, int c, int key)
	{
		int[] stack = new int[tokens.length];
		int top = 0;
		for (int t = 0; t < tokens.length; t++)
		{
			String token = tokens[t];
			if (token.equals("i"))
				stack[top++] = i;
			else if (token.equals("c"))
				stack[top++] = c;
			else if (token.equals("key"))
				stack[top++] = key;
			else if (token.equals("==") || token.equals("*") || token.equals("+"))
			{
				int right = stack[--top];
				int left = stack[--top];
				if (token.equals("=="))
					stack[top++] = left == right ? 1 : 0;
				else if (token.equals("*"))
					stack[top++] = left * right;
				else
					stack[top++] = left + right;
			}
			else
				stack[top++] = Integer.parseInt(token);
		}
		return stack[top - 1];
	}
}
