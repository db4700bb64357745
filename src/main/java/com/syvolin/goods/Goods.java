package com.syvolin.goods;

/**
 * Something the user can buy (e.g. a VIP term); the price is in fen.
 */
public class Goods {
	private final int id;
	private final String name;
	private final int price;

	public Goods(int id, String name, int price) {
		this.id = id;
		this.name = name;
		this.price = price;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}
}
