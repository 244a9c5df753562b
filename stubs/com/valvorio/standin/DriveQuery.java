/*
 * Part of StandInServer (a local stand-in for the servers the app talks to, for tests and local
 * runs): the Drive v2 search query ("q") that files.list takes, as far as the app uses it.
 *
 * Grammar: clause { "and" clause }, where a clause is
 *   'ID' in parents
 *   title|mimeType = 'TEXT'
 *   trashed = true|false
 * String literals are in single quotes; inside them \' is a quote and \\ a backslash. Nothing is
 * in the trash here (a delete removes the file), so "trashed = false" holds for every file.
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
		expect('o', "=");
		Token value = take();
		switch (first.text) {
			case "title", "mimeType" -> {
				if (value.kind != 's')
					throw invalid("a quoted string", value);
				boolean title = first.text.equals("title");
				return f -> (title ? f.title : f.mimeType).equals(value.text);
			}
			case "trashed" -> {
				if (value.kind != 'w' || !(value.text.equals("true") || value.text.equals("false")))
					throw invalid("true or false", value);
				boolean wanted = Boolean.parseBoolean(value.text);
				return f -> !wanted;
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
			} else if (c == '=') {
				out.add(new Token('o', "="));
				i++;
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
