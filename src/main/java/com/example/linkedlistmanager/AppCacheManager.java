/*
 * Builds a doubly linked chain of NodeApp records on top of storage primitives that a subclass
 * supplies: getDbManager, add, delete, clear, update and the select methods. Each node names its
 * neighbours by cacheId through prefixId and suffixId. The concrete methods find neighbours by
 * position in the lists that selectAllNode and selectBetweenNode return, so those lists must come
 * back in chain order. Inserts parse JSON text into a NodeApp, skip ids already stored, stamp the
 * insertion time, add the row and then trim the store through manageExceedNode.
 */
package com.example.linkedlistmanager;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class AppCacheManager{
	
	public static final int FLAG_YES = 1;
	public static final int FLAG_NO = 0;
	
	public static final int MAX_STORE = 500;
	public static final int MAX_DEL = 1000;
	/**
	 * Row count above which manageExceedNode deletes rows; with 2003 rows it removes up to 3 rows
	 * whose storeFlag is true, scanning from the end of the list.
	 */
	public static final int MAX_RECORD = 2000;
	
	public Context context = null;
	public String dbName = null;								//数据库名字
	public String tbName = null;									//表名字
	public int version = 1;
	public String path = null;
	
	public abstract void getDbManager(Context context,String dbName,int version,String path)throws Exception; 
	
	
	public abstract boolean add(NodeApp node_app)throws Exception;	//插入
	public abstract boolean delete(String cacheId) throws Exception;//本地缓存删除
	public abstract boolean clear() throws Exception;				//清除表
	
	public abstract NodeApp selectOneNode(String cacheId)  throws Exception;				//查找一个节点
	public abstract ArrayList<NodeApp> selectAllNode() throws Exception;	//查找所有
	public abstract ArrayList<NodeApp> selectBetweenNode(String startCacheId, String endCacheId) throws Exception;//查找之间
	public abstract ArrayList<NodeApp> selectLeftNode(String fromTime, boolean isBigger) throws Exception;      //查找给定时间一侧的节点
	public abstract boolean update(NodeApp node_app,String cacheId)throws Exception;//修改
	
		
	//插入在头	
		public boolean insertPreNode(String nodetString){
			boolean flag = false;
			
			try{
				NodeApp nodeApp = new NodeApp(nodetString);
				NodeApp node = this.selectOneNode(nodeApp.getCacheId());
				if(node != null){
					flag = true;//防止重复添加
				}else{
					
					// Local clock time in yyyy-MM-dd HH:mm:ss form, set only on nodes that are
					// newly added.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                String time = df.format(new Date());
	                nodeApp.setCacheInTime(time);
					
					this.add(nodeApp);
					// Trimming runs after every successful add, so the count is checked against
					// MAX_RECORD at each insert.
					manageExceedNode();
					flag = true;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return flag;
		}
		
		/**
		 * Same steps as insertPreNode; the batch linking methods use it to store each element.
		 */
		public boolean insertSuffixNode(String nodetString){
			boolean flag = false;
			
			try{
				NodeApp nodeApp = new NodeApp(nodetString);
				NodeApp node = this.selectOneNode(nodeApp.getCacheId());
				if(node != null){
					flag = true;//防止重复添加
				}else{
					
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                String time = df.format(new Date());
	                nodeApp.setCacheInTime(time);
					
					this.add(nodeApp);
					manageExceedNode();
					flag = true;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return flag;
		}
	
	//插入前序	
		public boolean insertPreLink(String [] nodeStrings) throws Exception{
			for(String cacheStr : nodeStrings){
				insertSuffixNode(cacheStr);
			}
			
			NodeApp cache_start = new NodeApp(nodeStrings[0]);
			NodeApp cache_end = new NodeApp(nodeStrings[nodeStrings.length - 1]);
			ArrayList<NodeApp> cacheList = selectBetweenNode(cache_start.getCacheId(), cache_end.getCacheId());
			// Links every adjacent pair of the range.
			for(int i = 0;i < cacheList.size() - 1;i++){
				cacheList.get(i).setSuffixId(cacheList.get(i + 1).getCacheId());
				cacheList.get(i + 1).setPrefixId(cacheList.get(i).getCacheId());
			}
			// Every row in the range is written back, even those whose links were already right.
			for(NodeApp cache : cacheList){
				update(cache, cache.getCacheId());
			}
			
			return true;
		}
		
	//插入后面的连续节点	
		public boolean insertNextLink(String lastNodeString,String [] nodeStrings) throws Exception{
			
			for(String cacheStr : nodeStrings){
				insertSuffixNode(cacheStr);
			}
			
			NodeApp cache_start = new NodeApp(nodeStrings[0]);
			NodeApp cache_end = new NodeApp(lastNodeString);
			ArrayList<NodeApp> cacheList = selectBetweenNode(cache_start.getCacheId(), cache_end.getCacheId());
			for(int i = 0;i < cacheList.size() - 1;i++){
				cacheList.get(i).setSuffixId(cacheList.get(i + 1).getCacheId());
				cacheList.get(i + 1).setPrefixId(cacheList.get(i).getCacheId());
			}
			for(NodeApp cache : cacheList){
				update(cache, cache.getCacheId());
			}
			
			return true;
		}
		
	//插入到中间
		public boolean insertNode(int location,String nodetString){
			boolean flag = false;
			
			try{
				NodeApp nodeApp = new NodeApp(nodetString);
				NodeApp node = this.selectOneNode(nodeApp.getCacheId());
				if(node != null){
					flag = true;//防止重复添加
				}else{
					
					// The neighbours are the rows at location - 1 and location in selectAllNode's order,
					// the order deleteNode relies on too. A location at either end has no such row and
					// throws; the exception is caught below and the method returns false.
					ArrayList<NodeApp> nodeList = this.selectAllNode();
					NodeApp preNode = nodeList.get(location - 1);
					NodeApp nextNode = nodeList.get(location);
					if(preNode.getSuffixId() != null){
						preNode.setSuffixId(nodeApp.getCacheId());//修改前置节点尾节点
						this.update(preNode, preNode.getCacheId());
						nodeApp.setPrefixId(preNode.getCacheId());//修改插入节点的前置节点
					}
					if(nextNode.getPrefixId() != null){
						nextNode.setPrefixId(nodeApp.getCacheId());//修改后置节点首节点
						this.update(nextNode, nextNode.getCacheId());
						nodeApp.setSuffixId(nextNode.getCacheId());//修改插入节点的后置节点
					}
					//添加
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                String time = df.format(new Date());
	                nodeApp.setCacheInTime(time);        
					
					this.add(nodeApp);
					manageExceedNode();
					flag = true;
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return flag;
		}
		
	//删除一节点
		public boolean deleteNode(String node_id)throws Exception{
			boolean flag = true;
			ArrayList<NodeApp> nodeList = selectAllNode();
			NodeApp node = null;
			for(NodeApp node_scan : nodeList){
				if(node_scan.getCacheId().equals(node_id)){
					node = node_scan;
					break;
				}
			}
			if((node.getPrefixId() != null) || (node.getSuffixId() != null)){
				if(node.getPrefixId() != null){
					int i = nodeList.indexOf(node) - 1;
					nodeList.get(i).setSuffixId(node.getSuffixId());//修改前置节点尾节点
					// The update is keyed by the node's prefixId, which matches this neighbour's
					// id only when list order equals chain order.
					this.update(nodeList.get(i), node.getPrefixId());
				}
				if(node.getSuffixId() != null){
					int j = nodeList.indexOf(node) + 1;
					nodeList.get(j).setPrefixId(node.getPrefixId());//修改后置节点首节点
					this.update(nodeList.get(j), node.getSuffixId());
				}
			}
			delete(node_id);
			return flag;
		}
		
	//超过2000条时删除多余记录
		public boolean manageExceedNode() throws Exception{
			boolean flag =true;
			ArrayList<NodeApp> linkList = selectAllNode();
			
			if(linkList.size() > MAX_RECORD){
				//截取最后2000条链接
				for(int i = linkList.size() - 1,j = linkList.size(); j > MAX_RECORD && i >= 0; i--){
					if(linkList.get(i).getStoreFlag() == true){
						deleteNode(linkList.get(i).getCacheId());
						j--;
					}
				}
			}
			
			return flag;
		}
		
	//清空链接
		public boolean clearLink() throws Exception{
			this.clear();
			return true;
		}

	//返回与之断开的时间	
		public String getBreakpointTime(String fromTime, boolean isBigger) throws Exception{
			String time = null;
			ArrayList<NodeApp> leftNodeList = selectLeftNode(fromTime,isBigger);
			
			for(NodeApp node:leftNodeList){
				if(node.getSuffixId() == null){
					time = node.getCachePubTime();
					break;
				}
			}
			return time;
		}
}
