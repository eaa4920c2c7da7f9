/*
 * One vocabulary entry: simplified and traditional Chinese, pinyin, three translations with their
 * word types, integer offsets and lengths, and review counters. It is Parcelable so Android
 * components can pass it, and writeToParcel and Word(Parcel) must handle the same fields in the
 * same order and types. setCount keeps count within 1..10 and derives range from it through
 * changeRange, while the full constructor, setRange and the parcel constructor store range as
 * given. chance is not written to the parcel, so an unparcelled Word has chance 0.0.
 */
package com.quanetia.chineselistener.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class Word implements Parcelable {
	private long id;
	private String wordId;
	private String simplifiedChinese;
	private String traditionalChinese;
	private String pinyin;
	private String englishType;
	private String english;
	private String spanishType;
	private String spanish;
	private String russianType;
	private String russian;
	
	private String filename;

	private int offsetChinese;
	private int lengthChinese;
	private int offsetEnglish;
	private int lengthEnglish;
	
	private int offsetChineseEnc;
	private int offsetEnglishEnc;
	
	private int range;
	private int count;
	private int played;
	private int missing;


	private double chance;


	
	/**
	 * id is not a parameter and stays 0 until setId; range and count are stored as passed, not
	 * checked or derived from each other.
	 */
	public Word(String wordId,
			String simplifiedChineseInput,
			String traditionalChineseInput,
			String pinyinInput,
			String englishTypeInput,
			String englishInput,
			String spanishTypeInput,
			String spanishInput,
			String russianTypeInput,
			String russianInput,
			int offsetChineseInput,
			int lengthChineseInput,
			int offsetEnglishInput,
			int lengthEnglishInput,
			int offsetChineseEncInput,
			int offsetEnglishEncInput,
			int rangeInput,
			int countInput,
			int playedInput,
			int missingInput,
			String filenameInput
			)
	{
		super();
		this.wordId = wordId;
		this.simplifiedChinese = simplifiedChineseInput;
		this.traditionalChinese = traditionalChineseInput;
		this.pinyin = pinyinInput;
		this.englishType = englishTypeInput;
		this.english = englishInput;
		this.spanishType = spanishTypeInput;
		this.spanish = spanishInput;
		this.russianType = russianTypeInput;
		this.russian = russianInput;
		this.offsetChinese = offsetChineseInput;
		this.lengthChinese = lengthChineseInput;
		this.offsetEnglish = offsetEnglishInput;
		this.lengthEnglish = lengthEnglishInput;
		
		this.offsetChineseEnc = offsetChineseEncInput;
		this.offsetEnglishEnc = offsetEnglishEncInput;
		
		this.range = rangeInput;
		this.count = countInput;
		this.played = playedInput;
		this.missing = missingInput;
		
		this.filename = filenameInput;
	}

	public Word() {}

	public int getMissing() {
		return missing;
	}
	public void setMissing(int missing) {
		this.missing = missing;
	}
	public int getRange() {
		return range;
	}
	public void setRange(int range) {
		this.range = range;
	}
	//Maps the current count to its range value
	private void changeRange() {
		// A count outside 1..10, such as the 0 left by the no-argument constructor, matches no
		// case and leaves range unchanged; for example count 4 gives range 8 and count 10 gives
		// 74.
		switch (count) {
		case 1:
			this.range = 1;
			break;
		case 2:
			this.range = 3;
			break;
		case 3:
			this.range = 6;
			break;
		case 4:
			this.range = 8;
			break;
		case 5:
			this.range = 10;
			break;
		case 6:
			this.range = 15;
			break;
		case 7:
			this.range = 22;
			break;
		case 8:
			this.range = 33;
			break;
		case 9:
			this.range = 49;
			break;
		case 10:
			this.range = 74;
			break;
		}
	}
	public long getId(){
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getWordId() {
		return wordId;
	}
	public void setWordId(String wordId) {
		this.wordId = wordId;
	}
	
	public String getSimplifiedChinese() {
		return simplifiedChinese;
	}
	public void setSimplifiedChinese(String chinese) {
		this.simplifiedChinese = chinese;
	}

	public String getTraditionalChinese() {
		return traditionalChinese;
	}
	public void setTraditionalChinese(String chinese) {
		this.traditionalChinese = chinese;
	}
	
	public int getOffsetChineseEnc() {
		return this.offsetChineseEnc;
	}
	public void setOffsetChineseEnc(int offsetChineseEncInput) {
		this.offsetChineseEnc = offsetChineseEncInput;
	}
	
	public int getOffsetEnglishEnc() {
		return this.offsetEnglishEnc;
	}
	public void setOffsetEnglishEnc(int offsetEnglishEncInput) {
		this.offsetEnglishEnc = offsetEnglishEncInput;
	}	

	public String getPinyin() {
		return pinyin;
	}
	public void setPinyin(String pinyinInput) {
		this.pinyin = pinyinInput;
	}


	public String getEnglishType() {
		return englishType;
	}
	public void setEnglishType(String englishTypeInput) {
		this.englishType = englishTypeInput;
	}


	public String getEnglish() {
		return english;
	}
	public void setEnglish(String englishInput) {
		this.english = englishInput;
	}


	public String getSpanishType() {
		return spanishType;
	}
	public void setSpanishType(String spanishTypeInput) {
		this.spanishType = spanishTypeInput;
	}


	public String getSpanish() {
		return spanish;
	}
	public void setSpanish(String spanishInput) {
		this.spanish = spanishInput;
	}


	public String getRussianType() {
		return russianType;
	}
	public void setRussianType(String russianTypeInput) {
		this.russianType = russianTypeInput;
	}


	public String getRussian() {
		return russian;
	}
	public void setRussian(String russianInput) {
		this.russian = russianInput;
	}


	public int getOffsetChinese() {
		return offsetChinese;
	}
	public void setOffsetChinese(int offsetChinese) {
		this.offsetChinese = offsetChinese;
	}
	public int getLengthChinese() {
		return lengthChinese;
	}

	public void setLengthChinese(int lengthChinese) {
		this.lengthChinese = lengthChinese;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		if(count >= 1 && count <= 10)//making sure we don't set invalid values
			this.count = count;
		// Runs even when count was rejected, so setCount(11) with count 3 recomputes range 6 from
		// the old count and overwrites any value set through setRange.
		changeRange();
	}

	public int getPlayed() {
		return played;
	}
	public void setPlayed(int countInput) {
		this.played = countInput;
	}

	public int getOffsetEnglish() {
		return offsetEnglish;
	}
	public void setOffsetEnglish(int offsetEnglishInput) {
		this.offsetEnglish = offsetEnglishInput;
	}
	public int getLengthEnglish() {
		return lengthEnglish;
	}
	public void setLengthEnglish(int lengthEnglishInput) {
		this.lengthEnglish = lengthEnglishInput;
	}
	
	public String getFilename() {
		return this.filename;
	}
	
	public void setFilename(String filenameInput) {
		this.filename = filenameInput;
	}


	@Override
	public String toString()
	{
		// count is labelled "multiplier" here.
		return "multiplier: "+getCount()+" -- "+getEnglish()+" -- "+"times shown: "+ getPlayed();
	}


	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}


	@Override
	public void writeToParcel(Parcel destination, int flags) {
		// Layout is one long, ten strings, ten ints, then filename; any change must be mirrored in
		// Word(Parcel) or every later field reads back wrong.
		destination.writeLong( id );
		destination.writeString( this.wordId );
		destination.writeString( this.simplifiedChinese );
		destination.writeString( this.traditionalChinese );

		destination.writeString( this.pinyin );
		destination.writeString( this.englishType );
		destination.writeString( this.english );
		destination.writeString( this.spanishType );
		destination.writeString( this.spanish );
		destination.writeString( this.russianType );
		destination.writeString( this.russian );

		destination.writeInt( this.offsetChinese );
		destination.writeInt( this.lengthChinese );
		destination.writeInt( this.offsetEnglish );
		destination.writeInt( this.lengthEnglish );
		destination.writeInt( this.offsetChineseEnc );
		destination.writeInt( this.offsetEnglishEnc );

		destination.writeInt( this.range );
		destination.writeInt( this.count );
		destination.writeInt( this.played );
		destination.writeInt( this.missing );
		
		destination.writeString( this.filename );

	}


	/**
	 * Android looks up this public static field named CREATOR to rebuild Word objects; it
	 * delegates to Word(Parcel).
	 */
	public static final Parcelable.Creator<Word> CREATOR = new Parcelable.Creator<Word>() { 

		@Override
		public Word createFromParcel(Parcel source) { return new Word( source ); }

		@Override
		public Word[] newArray(int size) { return new Word[size]; }

	};


	public Word(Parcel source) {
		//Read in the same order as writeToParcel writes them
		this.id = source.readLong();
		// count and range are read raw rather than through setCount, so values outside 1..10
		// survive a round trip.
		this.wordId = source.readString();
		this.simplifiedChinese = source.readString();
		this.traditionalChinese = source.readString();

		this.pinyin = source.readString();
		this.englishType = source.readString();
		this.english = source.readString();
		this.spanishType = source.readString();
		this.spanish = source.readString();
		this.russianType = source.readString();
		this.russian = source.readString();

		this.offsetChinese = source.readInt();
		this.lengthChinese = source.readInt();
		this.offsetEnglish = source.readInt();
		this.lengthEnglish = source.readInt();
		this.offsetChineseEnc = source.readInt();
		this.offsetEnglishEnc = source.readInt();

		this.range = source.readInt();
		this.count = source.readInt();
		this.played = source.readInt();
		this.missing = source.readInt();
		
		this.filename = source.readString();
	}
	
	/**
	 * Not parcelled, so callers that pass a Word between components must set chance again after it
	 * arrives.
	 */
	public double getChance() {
		return chance;
	}
	
	public void setChance( double chance ) {
		this.chance = chance;
	}
}
