/*
 * Keeps one static, in-memory list of news items, mirrored to the private file driver_news.xml and
 * loaded lazily the first time any entry point finds the loaded flag false. Server lists come in
 * through setNewsList, which merges them with what is stored; single items come in through the
 * setNewsItem overloads. Almost every change rewrites the whole file with save and refreshes the
 * registered list screen, if there is one. The stored login ties the cached list to one account.
 * All state is static and has no synchronization.
 */
package ru.zenrenix.www.Storage.News;

import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.ui.NewsListAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class News {
	private static NewsListAct newsListActivity;
	private static String login = "";
	private static ArrayList<NewsItem> fullNewsArray = new ArrayList<NewsItem>();
	private static boolean loaded = false;

	/**
	 * Merges by id. For example, with stored ids {1,2,3} and incoming {2,3,4} where 3 has a new
	 * version: 1 is removed, 3 is replaced by the incoming copy with its change time reset to 0, 4
	 * is appended, and 2 keeps its stored copy and read flag. The order before sorting is
	 * [2,3',4].
	 */
	public static void setNewsList(ArrayList<NewsItem> newsItems) {
		try {
			if (fullNewsArray == null) {
				fullNewsArray = new ArrayList<NewsItem>();
			}

			if (!loaded) {
				load();
			}

			// On an account change the cache is emptied, so the merge below only appends the
			// incoming items.
			if (!Preferences.getLogin().equals(login)) {
				fullNewsArray.clear();
			}

			int index = 0;
			boolean found;
			// index only advances when an item is kept, because remove shifts the later items down
			// one place.
			while (index < fullNewsArray.size()) {
				found = false;
				for (int k = 0; k < newsItems.size(); k++) {
					if (newsItems.get(k).id == fullNewsArray.get(index).id) {
						found = true;
						break;
					}
				}
				if (!found) {
					fullNewsArray.remove(index);
				} else {
					index++;
				}
			}

			for (int i = 0; i < newsItems.size(); i++) {
				found = false;
				for (index = 0; index < fullNewsArray.size(); index++) {
					if (fullNewsArray.get(index).id == newsItems.get(i).id) {
						found = true;
						if (fullNewsArray.get(index).version != newsItems.get(i).version) {
							// A zero change time makes sort put the replaced item at the top.
							newsItems.get(i).changeTimeSec = 0;
							fullNewsArray.set(index, newsItems.get(i));
						}
						break;
					}
				}
				if (!found) {
					fullNewsArray.add(newsItems.get(i));
				}
			}

			// The login is updated only after the merge, so both checks compare against the same
			// old value.
			if (!Preferences.getLogin().equals(login)) {
				login = Preferences.getLogin();
			}

			// The file and the screen get the merge order; the in-memory list is sorted only after
			// this.
			save();
			if (newsListActivity != null) {
				newsListActivity.update();
			}

			sort();

			sayCheckNews();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public static int getNewsListSize() {
		if (!loaded) {
			load();
		}

		return fullNewsArray != null ? fullNewsArray.size() : 0;
	}

	public static NewsItem getNews(int index) {
		if (!loaded) {
			load();
		}

		if (fullNewsArray != null && index >= 0 && index < fullNewsArray.size()) {
			return fullNewsArray.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Reads fullNewsArray directly, so callers must have loaded it first.
	 */
	private static int getUnreadNewsCount() {
		int count = 0;
		for (final NewsItem newsItem : fullNewsArray)
			if (newsItem.isNew)
				count++;
		return count;
	}

	public static void setNewsListActivity(NewsListAct newsList) {
		newsListActivity = newsList;
	}

	/**
	 * When some items are unread, an open list screen is refreshed. Otherwise a message is shown
	 * one second later; it recomputes the count and opens the list when tapped.
	 */
	private static void sayCheckNews() {
		if (!loaded) {
			load();
		}

		int unreadNewsCount = getUnreadNewsCount();
		if (unreadNewsCount > 0) {
			if (newsListActivity != null) {
				newsListActivity.update();
			} else {
				// The no-argument Handler binds to the calling thread's Looper, so this branch
				// needs a thread that has one.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						final String message = String.format(Core.getString(R.string.unread_news), getUnreadNewsCount());
						Core.showMessage(message, 3, new IOnClickListener() {
							@Override
							public void onClick() {
								NewsListAct.show(Core.getMainActivity());
							}
						});
					}
				};
				handler.sendEmptyMessageDelayed(0, 1000);
			}
		}
	}

	/**
	 * The login attribute comes from the current preferences, not from the login field. Header and
	 * body are escaped with Utils.textToXml. A failure is only logged, and the in-memory list
	 * stays as it is.
	 */
	private static void save() {
		try {
			StringBuilder xml = new StringBuilder();
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			xml.append("<newsList login=\"").append(Preferences.getLogin()).append("\">");
			for (int i = 0; i < fullNewsArray.size(); i++) {
				NewsItem n = fullNewsArray.get(i);
				xml.append("<driver_news id=\"").append(n.id).append("\" ").append("version=\"").append(n.version).append("\" ").append("changeTimeSec=\"").append(n.changeTimeSec)
						.append("\" ").append("head=\"").append(Utils.textToXml(n.header)).append("\" ").append("body=\"").append(Utils.textToXml(n.body)).append("\" ")
						.append("isNew=\"").append(n.isNew).append("\" />");
			}
			xml.append("</newsList>");

			// Mode 0 is the private mode, which replaces any existing file.
			OutputStreamWriter out = new OutputStreamWriter(Core.getApplication().openFileOutput("driver_news.xml", 0));
			out.write(xml.toString());
			out.close();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * A missing file is logged and leaves the list empty. Each attribute is parsed on its own, so
	 * a bad number leaves that field at its default and the item is still added. The loaded flag
	 * is set even after a failure, so the file is not read again.
	 */
	private static void load() {
		fullNewsArray.clear();

		InputStream fis = null;
		try {
			try {
				fis = Core.getApplication().openFileInput("driver_news.xml");
			} catch (FileNotFoundException e) {
				Logger.error(e);
			}
			if (fis != null) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis, null);
				try {
					login = doc.getDocumentElement().getAttribute("login");
				} catch (Exception e) {
					Logger.error(e);
				}

				NodeList driver_news = doc.getElementsByTagName("driver_news");
				for (int i = 0; i < driver_news.getLength(); i++) {
					Element elem = (Element) driver_news.item(i);
					NewsItem item = new NewsItem();
					try {
						item.id = Integer.parseInt(elem.getAttribute("id"));
					} catch (NumberFormatException e) {
						Logger.error(e);
					}
					try {
						item.version = Integer.parseInt(elem.getAttribute("version"));
					} catch (NumberFormatException e) {
						Logger.error(e);
					}
					try {
						item.changeTimeSec = Long.parseLong(elem.getAttribute("changeTimeSec"));
					} catch (NumberFormatException e) {
						Logger.error(e);
					}
					item.header = elem.getAttribute("head");
					item.body = elem.getAttribute("body");
					try {
						item.isNew = Boolean.parseBoolean(elem.getAttribute("isNew"));
					} catch (Exception e) {
						Logger.error(e);
					}

					fullNewsArray.add(item);
				}
				fis.close();
			}
		} catch (Exception e) {
			Logger.error(e);
		}

		loaded = true;
		sort();
	}

	/**
	 * changeTime is converted with Utils.unixTime2LocalSec. An existing id is replaced, and the
	 * item counts as new only when its version differs. A new item is then marked read and
	 * requested from the network by showNews. A same-version item with a body is opened right
	 * away.
	 */
	public static void setNewsItem(int id, int version, int changeTime, String head, String body) {
		if (!loaded) {
			load();
		}

		boolean found = false;
		NewsItem ni = new NewsItem();
		ni.id = id;
		ni.version = version;
		ni.isNew = true;
		ni.changeTimeSec = Utils.unixTime2LocalSec(changeTime);
		ni.header = head;
		ni.body = body;

		for (int i = 0; i < fullNewsArray.size(); i++) {
			if (fullNewsArray.get(i).id == id) {
				found = true;
				ni.isNew = fullNewsArray.get(i).version != ni.version;
				fullNewsArray.set(i, ni);
				break;
			}
		}
		if (!found) {
			fullNewsArray.add(ni);
		}

		save();
		if (newsListActivity != null) {
			newsListActivity.update();
		}

		showNews(ni);
	}

	/**
	 * Replaces or appends without touching the read flag, refreshing the screen or sorting.
	 */
	public static void setNewsItem(NewsItem newsItem) {
		if (!loaded) {
			load();
		}

		for (int i = 0; i < fullNewsArray.size(); i++) {
			if (fullNewsArray.get(i).id == newsItem.id) {
				fullNewsArray.set(i, newsItem);
				save();
				return;
			}
		}

		fullNewsArray.add(newsItem);

		save();
	}

	// items without a change time come first, the rest newest first
	private static void sort() {
		// Collections.sort is stable, so items with equal times keep their relative order. For
		// example, times [0,50,0,100] become [0,0,100,50].
		Collections.sort(fullNewsArray, new Comparator<NewsItem>() {
			@Override
			public int compare(final NewsItem o1, final NewsItem o2) {
				if (o1.changeTimeSec == 0 && o2.changeTimeSec == 0) {
					return 0;
				}

				if (o1.changeTimeSec == 0) {
					return -1;
				} else if (o2.changeTimeSec == 0) {
					return 1;
				}

				if (o1.changeTimeSec > o2.changeTimeSec) {
					return -1;
				} else if (o1.changeTimeSec < o2.changeTimeSec) {
					return 1;
				}

				return 0;
			}
		});
	}

	/**
	 * An out-of-range index gives null, which the overload below ignores.
	 */
	public static void showNews(int index) {
		NewsItem item = getNews(index);
		News.showNews(item);
	}

	private static void showNews(NewsItem item) {
		if (item != null) {
			// An unread or bodyless item is not shown here. It is marked read, saved, and
			// requested again with sendNewsItemReq, so it only opens on a later call that finds it
			// read and with a body.
			if (item.isNew || item.body.length() <= 0) {
				item.isNew = false;
				save();
				updateNewsListActivity();
				Network.getInstance().sendNewsItemReq(item.id);
			} else {
				NewsAct.show(Core.getMainActivity(), item.header, item.body);
				sort();
			}
		}
	}

	private static void updateNewsListActivity() {
		if (newsListActivity != null) {
			newsListActivity.update();
		}
	}
}
