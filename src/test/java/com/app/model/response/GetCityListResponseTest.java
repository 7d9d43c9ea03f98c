/*
 * Deserializes a city list with Gson, then calls parse(), which builds the display rows and the
 * section entries the pinned-header list uses. Recommended cities appear first under the hot
 * section and again under their own letter, so five cities yield seven rows.
 */
package com.app.model.response;

import static org.junit.Assert.assertEquals;

import com.app.model.City;
import com.app.widget.PinnedEntity;
import com.google.gson.Gson;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class GetCityListResponseTest {

	@Test
	public void parseGivesSectionsWhoseFirstRowsAndSizesMatchTheRows() {
		GetCityListResponse response = new Gson().fromJson("{\"listCity\":["
				+ "{\"id\":1,\"name\":\"北京\",\"pinyin\":\"beijing\",\"is_recommend\":true},"
				+ "{\"id\":2,\"name\":\"鞍山\",\"pinyin\":\"anshan\"},"
				+ "{\"id\":3,\"name\":\"保定\",\"pinyin\":\"baoding\"},"
				+ "{\"id\":4,\"name\":\"安庆\",\"pinyin\":\"anqing\"},"
				+ "{\"id\":5,\"name\":\"成都\",\"pinyin\":\"chengdu\",\"is_recommend\":true}]}",
				GetCityListResponse.class);

		response.parse();

		List<String> rows = new ArrayList<String>();
		for (City city : response.getListCity()) {
			rows.add(city.getCityIndexName() + " " + city.getName());
		}
		// Within a letter, rows follow pinyin order, so anqing comes before anshan.
		assertEquals(List.of("热门城市 北京", "热门城市 成都", "A 安庆", "A 鞍山", "B 保定", "B 北京", "C 成都"), rows);
		List<String> sections = new ArrayList<String>();
		for (PinnedEntity section : response.getPinnedEntities()) {
			sections.add(section.mLeftName + "@" + section.mMap + "x" + section.mCount);
		}
		// Each section's mMap is the index of its first row and mCount is its row count: 0+2=2,
		// 2+2=4, 4+2=6, and 6+1=7, which is the number of rows.
		assertEquals(List.of("热门城市@0x2", "A@2x2", "B@4x2", "C@6x1"), sections);
		// The final row, index 6, is the one with isShowLine false.
		assertEquals(false, response.getListCity().get(6).isShowLine());
	}
}
