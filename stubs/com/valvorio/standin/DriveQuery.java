/*
 * Part of StandInServer (a local stand-in for the servers the app talks to, for tests and local
 * runs): the Drive v2 search query ("q") that files.list takes, as far as the app uses it.
 *
 * Grammar: clause { "and" clause }, where a clause is
 *   'ID' in parents
 *   title|mimeType (= | != | contains) 'TEXT'
 *   trashed (= | !=) true|false
 * String literals are in single quotes; inside them \' is a quote and \\ a backslash.
 * Anything else is refused (IllegalArgumentException), as Drive answers "Invalid query".
 */
package com.valvorio.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class DriveQuery {
	/** A token: 's' a string literal (text unescaped), 'w' a word, 'o' an operator. */
	private record Token(char kind, String text) {
	}

	private final List<Token> tokens;
	private int next;

	private DriveQuery(String q) {
		tokens = tokenize(q);
	}

	/** The files that the query selects; a null or blank query selects all. */
	static Predicate<StandInServer.DriveFile> parse(String q) {
		if (q == null || q.isBlank())
			return f -> true;
		DriveQuery parser = new DriveQuery(q);
		Predicate<StandInServer.DriveFile> all = parser.clause();
		while (parser.next < parser.tokens.size()) {
			parser.expect('w', "and");
			all = all.and(parser.clause());
		}
		return all;
	}

	private Predicate<StandInServer.DriveFile> clause() {
		Token first = take();
		if (first.kind == 's') {
			expect('w', "in");
			expect('w', "parents");
			return f -> f.parents.contains(first.text);
		}
		if (first.kind != 'w')
			throw invalid("a field or a string", first);
		Token op = take();
		boolean equals = op.kind == 'o' && op.text.equals("=");
		boolean differs = op.kind == 'o' && op.text.equals("!=");
		boolean contains = op.kind == 'w' && op.text.equals("contains");
		if (!equals && !differs && !contains)
			throw invalid("=, != or contains", op);
		Token value = take();
		switch (first.text) {
			case "title", "mimeType" -> {
				if (value.kind != 's')
					throw invalid("a quoted string", value);
				boolean title = first.text.equals("title");
				return f -> {
					String field = title ? f.title : f.mimeType;
					boolean hit = contains ? field.contains(value.text) : field.equals(value.text);
					return differs != hit;
				};
			}
			case "trashed" -> {
				if (contains || value.kind != 'w' || !(value.text.equals("true") || value.text.equals("false")))
					throw invalid("= or != with true or false", value);
				boolean wanted = Boolean.parseBoolean(value.text);
				return f -> (f.trashed == wanted) != differs;
			}
			default -> throw invalid("title, mimeType, trashed or 'ID' in parents", first);
		}
	}

	private Token take() {
		if (next >= tokens.size())
			throw new IllegalArgumentException("Invalid query: it ends too soon");
		return tokens.get(next++);
	}

	private void expect(char kind, String text) {
		Token t = take();
		if (t.kind != kind || !t.text.equals(text))
			throw invalid("'" + text + "'", t);
	}

	private static IllegalArgumentException invalid(String wanted, Token got) {
		return new IllegalArgumentException("Invalid query: expected " + wanted + " but found " + got.text);
	}

	private static List<Token> tokenize(String q) {
		List<Token> out = new ArrayList<>();
		int i = 0;
		while (i < q.length()) {
			char c = q.charAt(i);
			if (Character.isWhitespace(c))
				i++;
			else if (c == '\'') {
				StringBuilder text = new StringBuilder();
				i++;
				while (true) {
					if (i >= q.length())
						throw new IllegalArgumentException("Invalid query: unterminated string");
					char s = q.charAt(i++);
					if (s == '\'')
						break;
					if (s == '\\') {
						if (i >= q.length())
							throw new IllegalArgumentException("Invalid query: unterminated string");
						s = q.charAt(i++);
					}
					text.append(s);
				}
				out.add(new Token('s', text.toString()));
			} else if (c == '=' || c == '<' || c == '>' || c == '!') {
				int end = i + 1 < q.length() && q.charAt(i + 1) == '=' ? i + 2 : i + 1;
				out.add(new Token('o', q.substring(i, end)));
				i = end;
			} else if (Character.isLetterOrDigit(c) || c == '_' || c == '.') {
				int end = i;
				while (end < q.length() && (Character.isLetterOrDigit(q.charAt(end)) || q.charAt(end) == '_' || q.charAt(end) == '.'))
					end++;
				out.add(new Token('w', q.substring(i, end)));
				i = end;
			} else
				throw new IllegalArgumentException("Invalid query: unexpected '" + c + "'");
		}
		return out;
	}
}
