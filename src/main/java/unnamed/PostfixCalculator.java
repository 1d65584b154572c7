/*
 * Evaluates a space-separated postfix expression once per character of a key string and returns
 * the final result as a five-digit string. The tokens are stacked first, then the same program
 * runs for each key character with the tokens i, c and key replaced by the character's index, its
 * code and the previous result. A static accumulator carries each result into the next round. For
 * example, with tokens "c key +" and input "AB", the first round gives 65+0=65, the second gives
 * 66+65=131, and the method returns "00131".
 */
package unnamed;

import java.util.Stack;

public final class PostfixCalculator {
	private static int accumulator;

	static {
		accumulator = 0;
	}

	public static String evaluate(String tokens, String input) {
		Stack values = new Stack();
		int ti;
		String token;
		// Each pass trims the remaining text and cuts it at the first space, so runs of spaces
		// between tokens are absorbed.
		while (tokens.length() > 0) {
			token = tokens.trim();
			if ((ti = token.indexOf(' ')) == -1) {
				values.push(token);
				tokens = "";
			} else {
				values.push(token.substring(0, ti));
				tokens = token.substring(ti + 1);
			}
		}
		return PostfixCalculator.computeKey(values, input);
	}

	private static String computeKey(Stack stack, String input) {
		char[] cryptKey;
		int keyLen = input.length();
		// Inputs longer than ten characters keep only their first five and last five, so
		// "abcdefghijkl" becomes "abcdehijkl" and at most ten rounds run.
		if (keyLen <= 10)
			cryptKey = input.toCharArray();
		else
			cryptKey = (input.substring(0, 5) + input.substring(keyLen - 5, keyLen))
					.toCharArray();
		// The accumulator is static and shared, so it is reset here before the first round reads
		// key.
		accumulator = 0;
		int len = stack.size();
		for (int i = 0; i < cryptKey.length; i++) {
			char c = cryptKey[i];

			// A fresh copy is built for every round because applyOperator consumes the stack as it
			// pops.
			Stack inputStack = new Stack();
			for (int s = 0; s < len; s++) {
				String t;
				if ((t = (String) stack.elementAt(s)).equals("i"))
					t = Integer.toString(i);
				else if (t.equals("c"))
					t = Integer.toString(c);
				else if (t.equals("key"))
					t = Integer.toString(accumulator);
				inputStack.push(t);
			}
			accumulator = applyOperator(inputStack);
		}
		String num = Integer.toString(accumulator);
		// Left-pads with zeros to five characters, so 131 becomes "00131".
		return "00000".substring(num.length()) + num;
	}

	/**
	 * Pops the top token and returns it as an integer if it parses. Otherwise it treats the token
	 * as an operator. The first operand evaluated is the right one (num1) and the second is the
	 * left (num2), so "7 2 -" gives 5. Comparisons and logical operators yield 1 or 0.
	 */
	private static int applyOperator(Stack stack) {
		String t = (String) stack.pop();
		try {
			return Integer.parseInt(t);
		} catch (Exception e) {
			int num1 = applyOperator(stack);
			if (t.equals("~"))
				return ~num1;
			int num2 = applyOperator(stack);
			if (t.equals("+"))
				return num2 + num1;
			if (t.equals("-"))
				return num2 - num1;
			if (t.equals("*"))
				return num2 * num1;
			if (t.equals("/"))
				return num2 / num1;
			if (t.equals("%"))
				return num2 % num1;
			if (t.equals("<<"))
				return num2 << num1;
			if (t.equals(">>"))
				return num2 >> num1;
			if (t.equals("&"))
				return num2 & num1;
			if (t.equals("|"))
				return num2 | num1;
			if (t.equals("&&"))
				return num2 != 0 && num1 != 0 ? 1 : 0;
			if (t.equals("||"))
				return num2 == 0 && num1 == 0 ? 0 : 1;
			if (t.equals("=="))
				return num2 == num1 ? 1 : 0;
			if (t.equals("!="))
				return num2 != num1 ? 1 : 0;
			if (t.equals(">="))
				return num2 >= num1 ? 1 : 0;
			if (t.equals("<="))
				return num2 <= num1 ? 1 : 0;
			if (t.equals(">"))
				return num2 > num1 ? 1 : 0;
			if (t.equals("<"))
				return num2 < num1 ? 1 : 0;
			// An unknown operator throws a checked Exception that the method does not declare.
			throw rethrow(new Exception());
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
