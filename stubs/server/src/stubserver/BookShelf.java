// Stand-in for the app server's book store: reads the plain book sources under
// <data>/books/<dir>/ and builds each book file with RdgWriter.
//
// A source dir holds book.txt (UTF-8), cover.png and the sound files book.txt names. book.txt has
// one "key: value" per line, fields of a value split by '|'; blank lines and lines starting with
// '#' are skipped:
//   id, name, grade, publisher_id, publisher, barcode (optional), file (e.g. sunny3a.rdg; the
//   cover is served as sunny3a_cover.png)
//   dialogue: <name>                         starts a dialogue
//   role: <en> | <cn>                        a role of it (the first is shown on the left)
//   say: <role en> | <en> | <cn> | <mp3>     a sentence of it and its sound file
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookShelf
{
	public static class Book
	{
		public int id;
		public String name;
		public int grade;
		public int publisherId;
		public String publisherName;
		public String barcode;		// may be null
		public String fileName;		// e.g. "sunny3a.rdg"
		public String coverName;	// e.g. "sunny3a_cover.png"
		public byte[] rdg;
		public byte[] cover;
	}

	public static List<Book> load(File dataDir)
	{
		List<Book> books = new ArrayList<Book>();
		for (File dir : new File(dataDir, "books").listFiles())
		{
			try {
				books.add(read(dir));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		Collections.sort(books, new Comparator<Book>() {
			@Override
			public int compare(Book a, Book b) {
				return a.id - b.id;
			}
		});
		return books;
	}

	static Book read(File dir) throws IOException
	{
		Book book = new Book();
		List<RdgWriter.Dialogue> dialogues = new ArrayList<RdgWriter.Dialogue>();
		Map<String, byte[]> sounds = new HashMap<String, byte[]>();
		RdgWriter.Dialogue d = null;
		for (String line : Files.readAllLines(new File(dir, "book.txt").toPath(), StandardCharsets.UTF_8))
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int colon = line.indexOf(':');
			String key = line.substring(0, colon).trim();
			String[] v = line.substring(colon + 1).split("\\|");
			for (int i = 0; i < v.length; i++)
				v[i] = v[i].trim();
			if (key.equals("id")) book.id = Integer.parseInt(v[0]);
			else if (key.equals("name")) book.name = v[0];
			else if (key.equals("grade")) book.grade = Integer.parseInt(v[0]);
			else if (key.equals("publisher_id")) book.publisherId = Integer.parseInt(v[0]);
			else if (key.equals("publisher")) book.publisherName = v[0];
			else if (key.equals("barcode")) book.barcode = v[0];
			else if (key.equals("file")) book.fileName = v[0];
			else if (key.equals("dialogue"))
			{
				d = new RdgWriter.Dialogue();
				d.name = v[0];
				dialogues.add(d);
			}
			else if (key.equals("role")) d.roles.add(new String[] { v[0], v[1] });
			else if (key.equals("say"))
			{
				RdgWriter.Sentence s = new RdgWriter.Sentence();
				while (!d.roles.get(s.role)[0].equals(v[0]))
					s.role++;
				s.en = v[1];
				s.cn = v[2];
				s.sound = sounds.get(v[3]);
				if (s.sound == null)
				{
					s.sound = Files.readAllBytes(new File(dir, v[3]).toPath());
					sounds.put(v[3], s.sound);
				}
				d.sents.add(s);
			}
		}
		book.coverName = book.fileName.substring(0, book.fileName.lastIndexOf('.')) + "_cover.png";
		book.cover = Files.readAllBytes(new File(dir, "cover.png").toPath());
		book.rdg = RdgWriter.write(book.name, book.grade, book.cover, dialogues);
		return book;
	}

	// Rebuilds a book file from one source dir, e.g. the built-in book:
	// java stubserver.BookShelf stubs/server/data/english900 src/main/assets/english900.rdg
	public static void main(String[] args) throws IOException
	{
		Files.write(new File(args[1]).toPath(), read(new File(args[0])).rdg);
	}
}
