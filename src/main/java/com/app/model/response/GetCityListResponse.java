/*
 * Carries a city list and a default city; parse() reshapes the list for a sectioned picker. Cities
 * are sorted by pinyin and stamped with their upper-case first letter. Recommended ones are cloned
 * into a leading hot group, and one PinnedEntity per section records its name, count and start
 * offset. Offsets start at zero and skip the default city, which is placed first.
 */
package com.app.model.response;

import com.app.model.City;
import com.app.model.CityComparator;
import com.app.util.LogUtils;
import com.app.util.string.StringUtils;
import com.app.widget.PinnedEntity;

import java.util.ArrayList;
import java.util.Collections;

public class GetCityListResponse {
	
	private ArrayList<City> listCity;
	
	private City default_city;
	
	private ArrayList<PinnedEntity> pinnedEntities;

	public ArrayList<City> getListCity() {
		return listCity;
	}

	public void setListCity(ArrayList<City> listCity) {
		this.listCity = listCity;
	}

	public City getDefault_city() {
		return default_city;
	}

	public void setDefault_city(City default_city) {
		this.default_city = default_city;
	}

	public ArrayList<PinnedEntity> getPinnedEntities() {
		return pinnedEntities;
	}

	public void setmPinnedEntities(ArrayList<PinnedEntity> pinnedEntities) {
		this.pinnedEntities = pinnedEntities;
	}
	
	public void parse() {
		if (null != listCity) {
			// Sorting makes cities that share a first letter adjacent, which the grouping loop
			// relies on; a null or empty pinyin throws here or at the substring below.
			Collections.sort(listCity, new CityComparator());
			int size = listCity.size();
			pinnedEntities = new ArrayList<PinnedEntity>(size + 2);
			
			int offset = 0;
			
			ArrayList<City> hotCityList = new ArrayList<City>();
			ArrayList<City> cityList = new ArrayList<City>();
			for (City city : listCity) {
				String temp = city.getPinyin().substring(0, 1).toUpperCase();
				city.setCityIndexName(temp);
				cityList.add(city);
				
				if (city.isIs_recommend()) {
					City tempCity;
					try {
						// The clone carries the hot label while the original keeps its letter.
						tempCity = city.clone();
					} catch (Exception e) {
						e.printStackTrace();
						tempCity = city;
					}
					tempCity.setCityIndexName("热门城市");
					hotCityList.add(tempCity);
				}
			}
			
			int count = hotCityList.size();
			// The hot header takes offset 0; three hot cities start the first letter group at 3.
			if (count > 0) {
				PinnedEntity pinnedEntity = new PinnedEntity();
				pinnedEntity.mLeftName = "热门城市";
				pinnedEntity.mMidderName = "热门";
				pinnedEntity.mRightName = "热门";
				pinnedEntity.mCount = count;
				pinnedEntity.mMap = offset;
				pinnedEntities.add(pinnedEntity);
				offset = pinnedEntity.mMap + pinnedEntity.mCount;
			}
			
			String indexName = "";
			count = 0;
			int newSize = cityList.size();
			// Trace for letters A,A,B: at i=0, count becomes 1, group A opens and count resets to
			// 0; at i=1, count becomes 1; at i=2, count becomes 2, B differs, so A is emitted with
			// count 2 and count resets; as the last item, B is then counted as 1.
			for (int i=0; i<newSize; i++) {
				City city = cityList.get(i);
				count++;
				String temp = city.getCityIndexName();
				if(LogUtils.DEBUG)LogUtils.e("setIndexName temp " + temp);
				if (temp.equals(indexName)) {
					// same index group, keep counting
				} else {
					if (!StringUtils.isEmpty(indexName)){
						
						PinnedEntity pinnedEntity = new PinnedEntity();
						pinnedEntity.mLeftName = indexName;
						pinnedEntity.mMidderName = indexName;
						pinnedEntity.mRightName = indexName;
						pinnedEntity.mCount = count;
						pinnedEntity.mMap = offset;
						pinnedEntities.add(pinnedEntity);
						offset = pinnedEntity.mMap + pinnedEntity.mCount;
						
						if(LogUtils.DEBUG)LogUtils.e("setIndexName indexName " + indexName + ", count " + count);
					}
					
					indexName = temp;
					count = 0;
				}
				// The last group is never closed by a letter change, so it is emitted here; the
				// extra increment counts the last city itself.
				if (i == cityList.size() -1) {
					count++;
					
					PinnedEntity pinnedEntity = new PinnedEntity();
					pinnedEntity.mLeftName = indexName;
					pinnedEntity.mMidderName = indexName;
					pinnedEntity.mRightName = indexName;
					pinnedEntity.mCount = count;
					pinnedEntity.mMap = offset;
					pinnedEntities.add(pinnedEntity);
					
					if(LogUtils.DEBUG)LogUtils.e("setIndexName indexName " + indexName + ", count " + count);
				}
			}
			
			if (LogUtils.DEBUG){
				for (PinnedEntity pinnedEntity : pinnedEntities){
					LogUtils.e("pinnedEntity indexName " + pinnedEntity.mLeftName + ", count " + pinnedEntity.mCount + ", map " + pinnedEntity.mMap);
				}
			}
			
			if (!cityList.isEmpty()) {
				cityList.get(cityList.size()-1).setShowLine(false);
			}
			// The same list object is refilled, so callers holding it see the new order.
			listCity.clear();
			if(null != default_city){
				listCity.add(default_city);
			}
			listCity.addAll(hotCityList);
			listCity.addAll(cityList);
		}
	}

}
