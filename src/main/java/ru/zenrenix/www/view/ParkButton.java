/*
 * Park tile whose text is two lines, the park name and a stat. setParkName and setParkStat each
 * store their half and rebuild the whole text, so either can change alone. setColorButtonParking
 * fills both from a ParkingItem plus the driver's current park id and queue position read from
 * Core. It then chooses a color: the current park first, then a park with no orders, then orders
 * with or without cars.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.widget.Button;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.utils.Utils;

/**
 * Park tile of the park grid: the park name over its stat line.
 */
public class ParkButton extends Button {
	private String parkName = "";
	private String parkStat = "";

	public ParkButton(Context context) {
		super(context);
	}

	/**
	 * Keeps the park in the tag (its click listeners read it back). The stat is "cars:orders",
	 * on the driver's own park prefixed by his queue position, e.g. "2/5:1".
	 */
	public void setColorButtonParking(ParkingItem parkingItem) {
		setTag(parkingItem);
		// The park is matched to Core's current park by id, not by object identity.
		boolean current = parkingItem.id == Core.getInstance().getMyCurrentParking();
		int position = Core.getInstance().getMyParkingPosition();
		setParkName(parkingItem.name);
		// The position prefix appears only on the current park and only with a positive position.
		// For example, another park with 4 cars and 2 orders shows 4:2.
		setParkStat((current && position > 0 ? position + "/" : "") + parkingItem.carsCount + ":" + parkingItem.orders.length);
		if (current) {
			setParkColor(Enums.ParkColor.CurrentPark);
		} else if (parkingItem.orders.length == 0) {
			setParkColor(Enums.ParkColor.NoOrders);
		} else {
			setParkColor(parkingItem.isCars() ? Enums.ParkColor.HasOrdersAndCars : Enums.ParkColor.HasOrdersNoCars);
		}
	}

	public void setParkName(String name) {
		parkName = name;
		setText(parkName + "\n" + parkStat);
	}

	public void setParkStat(String stat) {
		parkStat = stat;
		setText(parkName + "\n" + parkStat);
	}

	/**
	 * Parks without orders keep the background they have.
	 */
	public void setParkColor(Enums.ParkColor color) {
		switch (color) {
			case CurrentPark:
				Utils.setButtonColor(this, Enums.ButtonColorEnum.blue);
				break;
			case HasOrdersNoCars:
				Utils.setButtonColor(this, Enums.ButtonColorEnum.green);
				break;
			case HasOrdersAndCars:
				Utils.setButtonColor(this, Enums.ButtonColorEnum.yellow);
				break;
		}
	}
}
