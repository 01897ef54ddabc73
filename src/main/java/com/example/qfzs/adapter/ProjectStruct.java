/*
 * Plain mutable holder for one list row (a project, a notice and the like): a numeric id, a title,
 * a bottom line of text and an image address, reached only through its getters and setters.
 */
package com.example.qfzs.adapter;

/*
 * 列表项数据结构（项目、公告等）
 */
public class ProjectStruct {
	private int pid;		//编号
	private String pname;	//标题
	private String pbottom;	//底部信息
	private String imgurl;	//图片地址

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getPbottom() {
		return pbottom;
	}

	public void setPbottom(String pbottom) {
		this.pbottom = pbottom;
	}

	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}
}
